/*
 * Reserves the seats currently selected in the shared state manager through a web service call.
 * getFullData builds the seat list and a hashed token from the current cinema, event and seats,
 * then starts an XMLParse task that posts the form in the background. The task collects the
 * children of the first "results" element of the XML reply into one map. onPostExecute passes a
 * non-empty map to onAPISetReservationOk and reports anything else through
 * onAPISetReservationError with an empty code.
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
import com.gardalio.helper.SeatMap;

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

public class APISetReservation {
    
    protected Context context;
    /**
     * Static and shared by every instance; getFullData sets it and doInBackground reads it.
     */
    private static String url = "";
    
    private APISetReservationCallback mFragmentCallback;
    
    /**
     * Interface to intercept Web service callback
     */
    public interface APISetReservationCallback {
        void onAPISetReservationOk(HashMap<String, String> data);
        void onAPISetReservationError(String code);
    }
    
    /**
     * Constructor
     */
    public APISetReservation(final Context ctx, APISetReservationCallback cb) {
        context = ctx;
        mFragmentCallback = cb;
    }
    
    /**
     * Reads the selected seats, current cinema, event and username from MyStateManager, so those
     * must be set before this is called.
     */
    public void getFullData() {
        final DataManager appState = ((DataManager) context.getApplicationContext());
        final MyStateManager stateManager = appState.getStateManager();
        
        url = "https://ws.ticketing.example/mobile/WSC_Iphone.asmx/_setReservationTRMTrackId";
        
        // list pairs each seat id with its ticket id, list2 holds the ids alone; for seats 5
        // (ticket 2) and 7 (ticket 3) they become "5[2];7[3];" and "5&7&".
        String list = "", list2 = "";
        for(int s=0; s<stateManager.getCurPosti().size(); s++) {
            SeatMap sm = stateManager.getCurPosti().get(s);
            list = list + sm.getPosto().get("idposto") + "[" + sm.idbiglietto  + "];";
            list2 = list2 + sm.getPosto().get("idposto") + "&";
        }
        // Cuts the trailing ";" ("5[2];7[3]"), which needs at least one selected seat.
        list = list.substring(0, list.length()-1);
        String checkSum = "";
        try {
            // For cinema 10 and event 55 with the seats above, the hashed input is "10&55&5&7&"
            // followed by the fixed suffix. If computeHash throws, the unhashed string is sent; if
            // building the string throws, the token stays empty.
            checkSum = stateManager.getCurCinema().get("id_cinema") + "&" + stateManager.getCurEvento().get("iCodEvento") + "&" + list2 + "YOUR_TOKEN_SALT";
            checkSum = stateManager.computeHash(checkSum);
        } catch (Exception e) { }
        
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("idcinema",stateManager.getCurCinema().get("id_cinema")));
        param.add(new BasicNameValuePair("iCodEvento",stateManager.getCurEvento().get("iCodEvento")));
        param.add(new BasicNameValuePair("termType","ANDROID"));
        // The username from the state manager is sent as the device field "udid".
        param.add(new BasicNameValuePair("udid", stateManager.getUsername()));
        param.add(new BasicNameValuePair("nominativo", ""));
        param.add(new BasicNameValuePair("elencoPosti", list));
        param.add(new BasicNameValuePair("trackid", Constants.TrackId));
        param.add(new BasicNameValuePair("token", checkSum));
        // The token travels with a fixed token id of "1".
        param.add(new BasicNameValuePair("tokenId","1"));
        
        if (Constants.DEBUG) Log.d("APISetReservation", url);
        
        // Returns at once; the reply arrives later in onPostExecute.
        new XMLParse(param).execute();
    }
    
    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>>  {
        private List<NameValuePair> param;
        private ProgressDialog pDialog;
        
        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog belongs to this new task, so the check always passes and the dialog is
            // shown.
            if(pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
        @Override
        protected HashMap<String, String> doInBackground(String... args) {
            // Stays null until a "results" start tag appears, so a reply without one gives null.
            HashMap<String,String> hm = null;
            try {
                final HttpParams httpParams = new BasicHttpParams();
                // 30000 ms connect and read timeouts bound how long the dialog can stay up.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpPost = new HttpPost(url);
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
                // execute() with no arguments passes an empty array, not null, so the form is
                // always sent.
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
                    while(eventType != XmlPullParser.END_DOCUMENT) {
                        node = parser.getName();
                        switch(eventType) {
                            case XmlPullParser.START_TAG:
                                value = "";
                                // Every "results" start tag begins a fresh map, dropping any
                                // earlier one.
                                if(node.equals("results")) {
                                    hm = new HashMap<String,String>();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if(node.equals("results")) {
                                    // Returns at the first closing "results" tag; each child is
                                    // stored under its tag name with the last text seen since the
                                    // latest start tag.
                                    return hm;
                                } else if(hm!=null && node!=null && value!=null) {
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
        protected void onPostExecute(final HashMap<String, String> result) {
            // Dismissing the dialog and calling back happen on the UI thread, which requires
            // context to be an AppCompatActivity.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    }
                });
            } catch (Exception e) { }
            // Success means a non-empty map; its values are handed over unchecked for the caller
            // to interpret.
            if(result == null || result.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetReservationError(""); } });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetReservationOk(result); } });
            }
        }
    }
}
