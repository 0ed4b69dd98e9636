/*
 * Fetches the tickets of one transaction from the ticketing web service and returns them as a list
 * of maps, one per Ticket element. getFullData builds the URL from the cinema id and the given
 * transaction id, then starts an XMLParse task. The task shows a loading dialog, performs an
 * authenticated GET on a background thread, and maps each child tag of a Ticket to its text. Back
 * on the main thread it dismisses the dialog and calls Error only for a null result, so an empty
 * ticket list arrives through Ok. The context must be an AppCompatActivity whose application is a
 * DataManager.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetTransactionInfo {

    public interface APIGetTransactionInfoCallback {
        /**
         * May receive an empty list; values are typed Object, but this parser stores only Strings.
         */
        public void onAPIGetTransactionInfoOk(ArrayList<HashMap<String, Object>> result);
        public void onAPIGetTransactionInfoError(String error);
    }

    private APIGetTransactionInfoCallback mFragmentCallback;
    protected Context context;

    /**
     * Shared across instances; each call hands its value to its own task.
     */
    private static String url = "";

    public APIGetTransactionInfo(Context context, APIGetTransactionInfoCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    /**
     * transactionId is appended without encoding, so it must already be URL-safe. With
     * SingleCinema the fixed id is used; otherwise the state manager must hold a current cinema.
     */
    public void getFullData(String transactionId) {

        DataManager dm = (DataManager) context.getApplicationContext();
        MyStateManager myStateManager = dm.getStateManager();

        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/"+
               "_getTransactionInfo?idcinema=" + (Constants.SingleCinema ? Constants.IdCinema : myStateManager.getCurCinema().get("id_cinema")) +
               "&idtransaction=" + transactionId;
        if (Constants.DEBUG) Log.d("APIGetTransactionInfo",url);

        XMLParse xmlParse = new XMLParse();
        // Returns at once; the tickets reach the caller only through the callback.
        xmlParse.execute(url);

    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread; a fresh task always shows a non-cancellable dialog that
            // stays until onPostExecute.
            super.onPreExecute();
            if(pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {

            ArrayList<HashMap<String, Object>> result = new ArrayList<>();

            try
            {
                HttpParams httpParams = new BasicHttpParams();

                // In milliseconds: 30 s to connect and 30 s of read inactivity.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(params[0]);

                // basic authentication header
                Header authHeader = BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false);
                // Added before the first request, so credentials are sent without waiting for a
                // challenge; false marks a server, not a proxy, header.
                httpGet.addHeader(authHeader);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                // The body is read into a string before shutdown releases the connection it
                // streams from.
                String xml = EntityUtils.toString(entity);
                client.getConnectionManager().shutdown();
                try {

                    XmlPullParserFactory parserfactory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = parserfactory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType = xpp.getEventType();

                    HashMap<String, Object> currentItem = null;
                    String text = null;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Clearing text here means an empty element stores nothing.
                                text = null;
                                // Each Ticket start tag begins a new map; elements seen before the
                                // first Ticket are dropped.
                                if (tagname.equals("Ticket")) {
                                    currentItem = new HashMap<>();
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                if (tagname.equals("Ticket")) {
                                    // Empty tickets are skipped:
                                    // <TicketsList><Ticket><a>1</a></Ticket><Ticket/></TicketsList>
                                    // yields one map {a=1}.
                                    if(!currentItem.isEmpty()) result.add(currentItem);
                                }
                                else if(tagname.equals("TicketsList")) {
                                    // Returning here is the only way to get a non-null list; later
                                    // content is not read.
                                    return result;
                                }
                                else {
                                    // A repeated tag name in one Ticket overwrites the earlier
                                    // value, and a tag closing after children gets the last text
                                    // seen.
                                    if(currentItem != null && tagname != null && text != null) {
                                        currentItem.put(tagname, text);
                                    }
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;
                        }
                        eventType = xpp.next();
                    }

                } catch (Throwable t) {
                    // Parse failures end here and fall through to the null return.
                    t.printStackTrace();
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Reached after a caught exception or when the document ends without a closing
            // TicketsList.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> result) {

            // Only this cast to AppCompatActivity is guarded; the posts below cast without a
            // catch.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {}

            // Only null counts as failure here, so a TicketsList with no tickets reaches
            // onAPIGetTransactionInfoOk as an empty list.
            if(result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetTransactionInfoError("");
                    }
                });
            }
            else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetTransactionInfoOk(result);
                    }
                });
            }

        }

    }

}
