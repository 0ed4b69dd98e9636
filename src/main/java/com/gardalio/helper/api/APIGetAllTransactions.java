/*
 * Fetches the signed-in user's reservations from a web service as XML and returns them through a
 * callback as a list of field maps. getFullData builds a hashed token and the request URL from the
 * state manager, stores the URL in a static field and starts an AsyncTask. The task shows a
 * blocking progress dialog, downloads and pull-parses the XML on a background thread, then
 * rewrites some cinema names and reports success or error on the UI thread. A null result stands
 * for any network or parse failure, while an empty list is still reported as success.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the context and callback for one caller; each getFullData call starts a fresh XMLParse
 * task that reads them.
 */
public class APIGetAllTransactions {

    /**
     * Static, so every instance shares one URL, and a task reads whatever value is stored when its
     * doInBackground runs.
     */
    private static String url = "";
    private APIGetAllTransactionsCallback mFragmentCallback;
    /**
     * Must be an AppCompatActivity whose application context is the DataManager, because results
     * are delivered through casts to both.
     */
    protected Context context;

    public APIGetAllTransactions(Context context, APIGetAllTransactionsCallback callback){
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public interface APIGetAllTransactionsCallback {
        void onAPIGetAllTransactionsOk(ArrayList<HashMap<String, Object>> trans);
        /**
         * Always called with an empty string here, so network, HTTP and parse failures all arrive
         * the same way.
         */
        void onAPIGetAllTransactionsError(String error);
    }

    public void getFullData() {

        MyStateManager cS = ((DataManager)context.getApplicationContext()).getStateManager();
        String getToken = "";
        try{
            // COSTRUISCO IL TOKEN
            getToken = "0"+"&"+cS.getUsername()+"&"+"YOUR_TOKEN_SALT";
            // The joined string of group id 0, username and salt goes through computeHash, and the
            // result is used as the token.
            getToken = cS.computeHash(getToken);
        }
        catch(Exception ex){
            // impossibile ottenere l'hash!
        }

        // Username and token are URI-encoded so characters such as @ or + survive in the query
        // string.
        url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getAllTransactionFromWebDbByEmail?idgroup=0&email="+Uri.encode(cS.getUsername())+"&token=" + Uri.encode(getToken) + "&tokenId=1"+
                ""
        ;
        // Logs the URL with the encoded token replaced, so ...&token=ab%2Bc&tokenId=1 prints as
        // ...&token=***&tokenId=1.
        if(Constants.DEBUG) Log.d("APIGetAllTransactions", url.replace("&token=" + Uri.encode(getToken), "&token=***"));
        // The task reads the static url assigned just above, so the assignment must come before
        // execute.
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


                // A new task has no dialog yet, so this creates and shows one. It cannot be
                // cancelled, which keeps the user waiting until onPostExecute dismisses it.
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getString(R.string.Loading));
                    pDialog.setIndeterminate(true);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }


        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... args) {
            ArrayList<HashMap<String, Object>> ProductsList = new ArrayList<>();
            try{

                BasicHttpParams httpParameters = new BasicHttpParams();
                // Connect and socket-read limits are both 30 seconds; a timeout raises an
                // IOException that is caught below and yields null.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpGet request = new HttpGet(url);
                // Attaches an HTTP Basic Authorization header built from the API credentials
                // before sending, without waiting for a server challenge.
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"),
                        "UTF-8", false));

                // Any status code is accepted; the whole body is read into a string and handed to
                // the XML parser.
                String responseString = EntityUtils.toString(httpClient.execute(request).getEntity());

                try{
                    final XmlPullParserFactory factorytwo = XmlPullParserFactory.newInstance();
                    final XmlPullParser xpp = factorytwo.newPullParser();
                    xpp.setInput( new StringReader(responseString));
                    int eventType = xpp.getEventType();

                    HashMap<String, Object> map = null;
                    String tmp_nameObject = null;

                    // Each Reservation element becomes one map, and each child end tag stores its
                    // text under the element name, so <cinema>UCI Roma</cinema> puts cinema=UCI
                    // Roma.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = xpp.getName();

                        if (eventType == XmlPullParser.START_TAG)
                        {
                            // Resetting the pending text at every start tag keeps one element's
                            // text from leaking into the next.
                            tmp_nameObject = "";
                            if(name.equals("Reservation"))
                                map = new HashMap<String, Object>();
                        }
                        else if (eventType == XmlPullParser.END_TAG)
                        {
                            if(name.equals("Reservation")){
                                // A Reservation with no child fields is dropped rather than added
                                // empty.
                                if (!map.isEmpty())
                                    ProductsList.add(map);
                            }
                            else if(name.equals("InfoReservations")){
                                // This is the only place a non-null list is returned; a document
                                // that ends without the closing InfoReservations tag falls through
                                // to null and is reported as an error.
                                return ProductsList;
                            }
                            else{
                                // The text kept is the last TEXT event since the latest start
                                // tag, so an empty element is stored empty.
                                if (map != null && name!=null && tmp_nameObject!=null)
                                    map.put(name, tmp_nameObject);
                            }
                        }
                        else if (eventType == XmlPullParser.TEXT)
                        {
                            // Whitespace between tags also arrives as text, but the next start tag
                            // clears it.
                            tmp_nameObject = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                }
                catch(Throwable t){
                    // Parse failures are only printed, and control continues to the final return
                    // null.
                    t.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> results) {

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

            // Only null counts as an error here, so an empty list goes on to the success callback.
            if(results == null){

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback!=null) mFragmentCallback.onAPIGetAllTransactionsError("");
                    }
                });
                return;
            }

            MyStateManager cS = ((DataManager)context.getApplicationContext()).getStateManager();

            for(int i=0; i<results.size(); i++){
                HashMap<String, Object> hm = results.get(i);
                // Each map is expected to have a cinema field. The check is case-insensitive on
                // uci followed by a space anywhere in the name, so UCI Milano matches.
                if(hm.get("cinema").toString().toLowerCase().contains("uci ")){
                    String cinema_name = cS.normalizeUciCinemaName(hm.get("cinema").toString());
                    hm.remove("cinema");
                    // The normalized name replaces the original under the same key, changing the
                    // map the callback receives.
                    hm.put("cinema", cinema_name);
                }
            }

            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {
                    // onPostExecute already runs on the UI thread, so this runs at once, after the
                    // dialog is dismissed.
                    if(mFragmentCallback!=null) mFragmentCallback.onAPIGetAllTransactionsOk(results);
                }
            });

        }
    }
}
