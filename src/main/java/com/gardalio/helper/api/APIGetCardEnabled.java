/*
 * Asks a payment web service which credit cards are enabled for a cinema and returns each card's
 * fields as a string map through a callback. getFullData picks the cinema id, stores the URL in a
 * static field and starts an AsyncTask. The task shows a blocking progress dialog, fetches and
 * pull-parses the XML in the background, then reports on the UI thread. A failed request and an
 * empty card list are both reported as an error.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetCardEnabled {

    /**
     * Shared by every instance; the task reads it when it runs, so it must be set before execute.
     */
    private static String url = "";
    private APIGetCardEnabledCallback mFragmentCallback;
    /**
     * Used for the dialog, string resources and application state, and cast to AppCompatActivity
     * when results are delivered.
     */
    protected Context context;

    public APIGetCardEnabled(Context context, APIGetCardEnabledCallback callback){
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public interface APIGetCardEnabledCallback {
        void onAPIGetCardEnabledOk(ArrayList<HashMap<String, String>> transactions);
        void onAPIGetCardEnabledError(String error);

    }

    public void getFullData() {

        MyStateManager cS = ((DataManager)context.getApplicationContext()).getStateManager();

        // In single-cinema builds the fixed Constants.IdCinema is used; otherwise the current
        // cinema's id_cinema, which must be selected before this call. The value is appended
        // without encoding.
        url = "https://checkout.ticketservice.example/iphone/WSC_Payment_SSB.asmx/getCardEnabled?idcinema="+((Constants.SingleCinema) ? Constants.IdCinema : cS.getCurCinema().get("id_cinema"));

        if(Constants.DEBUG) Log.d("APIGetCardEnabled", url);
        new XMLParse().execute();
    }

    /**
     * One task is created per request, because an AsyncTask instance can be executed only once.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it,
            // either after a reply or after a 30-second timeout.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            ArrayList<HashMap<String, String>> ProductsList = new ArrayList<>();

            try{

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                // Sent without an Authorization header; only the cinema id in the query identifies
                // the request.
                HttpGet request = new HttpGet(url);

                String responseString = EntityUtils.toString(httpClient.execute(request).getEntity());

                try{
                    final XmlPullParserFactory factorytwo = XmlPullParserFactory.newInstance();
                    final XmlPullParser xpp = factorytwo.newPullParser();
                    xpp.setInput( new StringReader(responseString));
                    int eventType = xpp.getEventType();

                    HashMap<String, String> map = null;
                    String tmp_nameObject = null;

                    // Each CreditCard element opens a map, and each child closing tag stores the
                    // text seen since the last start tag under its own name, so <x>abc</x> puts
                    // x=abc.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = xpp.getName();

                        if (eventType == XmlPullParser.START_TAG)
                        {
                            tmp_nameObject = "";
                            if(name.equals("CreditCard"))
                                map = new HashMap<>();
                        }
                        else if (eventType == XmlPullParser.END_TAG)
                        {
                            if(name.equals("CreditCard")){
                                // Cards with no child values are skipped.
                                if (!map.isEmpty())
                                    ProductsList.add(map);
                            }
                            else if(name.equals("gruppiList")){
                                // The closing gruppiList tag ends parsing with the collected list;
                                // without it the loop reaches the document end and null is
                                // returned.
                                return ProductsList;
                            }
                            else{
                                if (map != null && name!=null && tmp_nameObject!=null)
                                    map.put(name, tmp_nameObject);
                            }
                        }
                        else if (eventType == XmlPullParser.TEXT)
                        {
                            tmp_nameObject = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                }
                catch(Throwable t){
                    // Parser errors are only printed, and the method then returns null.
                    t.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Every exception path ends here, and onPostExecute turns the null into an error
            // callback.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> results) {

            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (final Exception e) {
            }

            // An empty list is treated like a failure, so the success callback always receives at
            // least one card.
            if(results == null || results.size() == 0){

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback!=null) mFragmentCallback.onAPIGetCardEnabledError("");
                    }
                });
                return;
            }

            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    // Runs after the dialog dismissal above, since both run in order on the UI
                    // thread.
                    if(mFragmentCallback!=null) mFragmentCallback.onAPIGetCardEnabledOk(results);
                }
            });
        }
    }
}
