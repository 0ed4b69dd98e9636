/*
 * Frees the seats of one booking through a web service, one seat per HTTP request, chaining each
 * request from the previous reply. liberaPrenotazione splits the booking's "listaPosti" into
 * postiArray and sends the first seat. liberaPosto builds the form for one seat and starts an
 * XMLParse task, which posts it, reads the "Prenotazione" elements of the XML reply into maps, and
 * in onPostExecute either sends the next seat or reports to the callback. The fields curPosto,
 * curPreno and postiArray carry the progress from one task to the next, so a new
 * liberaPrenotazione call while a chain is running resets them.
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetLiberaPrenotazione {

    protected Context context;
    private static String url = "";
    /**
     * Index into postiArray of the seat whose request is in flight; it only moves forward after a
     * reply that counts as a success.
     */
    private int curPosto = 0;
    private HashMap<String, Object> curPreno = null;
    /**
     * Seat codes from "listaPosti" split on "-"; for example "12 - 13" gives "12 " and " 13",
     * which are trimmed before sending.
     */
    private String[] postiArray = null;

    private APISetLiberaPrenotazioneCallback mFragmentCallback;

    /**
     * Interface to intercept Web service callback
     */
    public interface APISetLiberaPrenotazioneCallback {
        void onAPISetLiberaPrenotazioneOk(ArrayList<HashMap<String, String>> data);
        void onAPISetLiberaPrenotazioneError(String code);
    }

    /**
     * Constructor
     */
    public APISetLiberaPrenotazione(final Context ctx, APISetLiberaPrenotazioneCallback cb) {
        context = ctx;
        mFragmentCallback = cb;
    }

    /**
     * Requires preno to hold String values under "listaPosti" and "iCodEvento". An empty
     * "listaPosti" still splits to one empty code, so one request is sent with an empty seat.
     */
    public void liberaPrenotazione(HashMap<String, Object> preno) {
        curPosto = 0;
        curPreno = preno;
        postiArray = ((String)curPreno.get("listaPosti")).split("-");
        liberaPosto(postiArray[curPosto].trim());
    }

    /**
     * Sends the request for one seat; curPreno must already be set by liberaPrenotazione.
     */
    private void liberaPosto(String posto) {
        final DataManager appState = ((DataManager) context.getApplicationContext());
        final MyStateManager stateManager = appState.getStateManager();
        // A single-cinema build uses the fixed id from Constants; otherwise the id comes from the
        // cinema currently chosen in the state manager.
        String id_cinema = (Constants.SingleCinema) ? Constants.IdCinema : stateManager.getCurCinema().get("id_cinema");

        // url is static and shared by every instance; it is set here before each task starts and
        // read later by doInBackground.
        url = "https://ws.ticketing.example/mobile/WSC_Iphone.asmx/setLiberaPrenotazione";
        if (Constants.DEBUG) Log.d("APISetLiberaPrenotazione", url);

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("idcinema",id_cinema));
        param.add(new BasicNameValuePair("termType","ANDROID"));
        param.add(new BasicNameValuePair("userid", stateManager.getUsername()));
        param.add(new BasicNameValuePair("idPerformance", (String)curPreno.get("iCodEvento")));
        param.add(new BasicNameValuePair("aiProgPosti", posto));

        // The task runs in the background, so this returns at once and the outcome arrives through
        // onPostExecute.
        new XMLParse(param).execute();
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>>  {
        private List<NameValuePair> param;
        private ProgressDialog pDialog;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each seat gets a new task, so pDialog is null here and every request shows its own
            // dialog, dismissed in onPostExecute.
            if(pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
            try {
                final HttpParams httpParams = new BasicHttpParams();
                // Both the connect and read timeouts are 30000 ms, so a silent server fails this
                // seat after about 30 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpPost = new HttpPost(url);
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
                // execute() with no arguments passes an empty array rather than null, so the form
                // body is always attached.
                if(args != null) httpPost.setEntity(new UrlEncodedFormEntity(param));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                String XmlResp = EntityUtils.toString(entity);
                try {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    parser.setInput(new StringReader(XmlResp));
                    int eventType = parser.getEventType();
                    String node = null;
                    String value = null;
                    HashMap<String,String> hm = null;
                    // Walks the reply: a "Prenotazione" start tag opens a new map, each inner
                    // closing tag stores its text, and a closing "Prenotazione" tag adds the map
                    // to the list.
                    while(eventType != XmlPullParser.END_DOCUMENT) {
                        node = parser.getName();
                        switch(eventType) {
                            case XmlPullParser.START_TAG:
                                // Cleared on every start tag so text from a previous element is
                                // not stored under the next one.
                                value = "";
                                if(node.equals("Prenotazione")) {
                                    hm = new HashMap<String,String>();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if(node.equals("Prenotazione")) {
                                    // A "Prenotazione" element with no child values is left out of
                                    // the list.
                                    if(!hm.isEmpty()) arrayList.add(hm);
                                } else if(node.equals("InfoPrenotazioni")) {
                                    // The list is returned only at the closing "InfoPrenotazioni"
                                    // tag; a reply that ends without it falls through and yields
                                    // null.
                                    return arrayList;
                                } else if(hm!=null && node!=null && value!=null) {
                                    // The last text seen since the latest start tag is stored
                                    // under the closing tag name, so an element that has no text
                                    // of its own is stored empty.
                                    hm.put(node,value);
                                }
                                break;
                            case XmlPullParser.TEXT:
                                value = parser.getText();
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch(Throwable t) {
                    // Parse failures are only printed, leaving the result null so onPostExecute
                    // reports an error.
                    t.printStackTrace();
                }
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    }
                });
            } catch (Exception e) { }

            // Only the first map is checked; a seat counts as freed when its
            // "msg_status_prenotazione" equals "Prenotazione Eliminata", otherwise the chain stops
            // and the error callback gets an empty code.
            if(result == null || result.size() <= 0 || result.get(0) == null || result.get(0).get("msg_status_prenotazione") == null || !result.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetLiberaPrenotazioneError(""); } });
            } else {
                // Seats are freed one request at a time; move on to the next one
                curPosto++;
                // For "12-13", the first success moves curPosto to 1 and sends "13"; the second
                // moves it to 2, ending the chain and passing the last seat's reply to the Ok
                // callback.
                if(curPosto < postiArray.length) {
                    liberaPosto(postiArray[curPosto].trim());
                } else {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetLiberaPrenotazioneOk(result); } });
                }
            }
        }
    }
}
