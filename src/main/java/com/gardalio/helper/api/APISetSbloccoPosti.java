/*
 * Releases the lock on the seats currently selected in the shared state manager for a given
 * session through a web service call. sbloccoPosti joins the seat ids with ";" and starts an
 * XMLParse task that posts them with the current cinema id, event code and session id. The task
 * reads the XML reply and returns the text of the first "short" element. onPostExecute passes that
 * text to onAPISetSbloccoPostiOk, or calls onAPISetSbloccoPostiError with an empty code when no
 * such element was read.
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

public class APISetSbloccoPosti {

    protected Context context;
    /**
     * Static and shared by every instance; set in sbloccoPosti and read by doInBackground.
     */
    private static String url = "";
    private APISetSbloccoPostiCallback mFragmentCallback;

    /**
     * Interface to intercept Web service callback
     */
    public interface APISetSbloccoPostiCallback {
        void onAPISetSbloccoPostiOk(String data);
        void onAPISetSbloccoPostiError(String code);
    }

    /**
     * Constructor
     */
    public APISetSbloccoPosti(final Context ctx, APISetSbloccoPostiCallback cb) {
        context = ctx;
        mFragmentCallback = cb;
    }

    /**
     * sessionid is sent as "sSessionId"; the current cinema and event must already be set in the
     * state manager.
     */
    public void sbloccoPosti(String sessionid) {
        final DataManager appState = ((DataManager) context.getApplicationContext());
        final MyStateManager stateManager = appState.getStateManager();

        url = "https://ws.ticketing.example/mobile/WSC_Iphone.asmx/setSbloccoPostiIPH";

        if (Constants.DEBUG) Log.d("APISetSbloccoPosti", url);

        String list = "";
        for(int s=0; s<stateManager.getCurPosti().size(); s++) {
            HashMap<String,String> hm = stateManager.getCurPosti().get(s).getPosto();
            // For seats 5 and 7 the list grows to "5;7;", and the trailing ";" is cut to give
            // "5;7".
            list += hm.get("idposto") + ";";
        }
        // With no selected seats the list stays empty.
        if (list.length() > 0) list = list.substring(0, list.length()-1);

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("idcinema",stateManager.getCurCinema().get("id_cinema")));
        param.add(new BasicNameValuePair("iCodEvento",stateManager.getCurEvento().get("iCodEvento")));
        param.add(new BasicNameValuePair("sSessionId",sessionid));
        param.add(new BasicNameValuePair("listaPosti",list));
        
        // Returns at once; the reply text arrives later in onPostExecute.
        new XMLParse(param).execute();
    }

    private class XMLParse extends AsyncTask<String, String, String>  {
        private List<NameValuePair> param;
        private ProgressDialog pDialog;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog belongs to this new task, so a dialog is always shown.
            if(pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }
        @Override
        protected String doInBackground(String... args) {
            // ret is never assigned, so every path that does not return from inside the loop
            // yields null.
            String ret = null;
            try {
                final HttpParams httpParams = new BasicHttpParams();
                // 30000 ms connect and read timeouts; a silent server ends in the error callback
                // after about 30 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpPost = new HttpPost(url);
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false));
                // execute() with no arguments passes an empty array, not null, so the form is
                // attached.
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
                                // Start tags do not clear value, so it keeps the last text seen
                                // anywhere before.
                                break;
                            case XmlPullParser.END_TAG:
                                // For "<short>0</short>" this returns "0"; an empty "short"
                                // element returns whatever text came before it, possibly null.
                                if(node.equals("short")) {
                                    return value;
                                }
                                break;
                            case XmlPullParser.TEXT:
                                value = parser.getText();
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch(Throwable t) {
                    // Parse errors are only printed, so the result becomes null and onPostExecute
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
            return ret;
        }
        @Override
        protected void onPostExecute(final String result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    }
                });
            } catch (Exception e) { }

            // Any text read counts as success and is passed on unchanged for the caller to
            // interpret.
            if(result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetSbloccoPostiError(""); } });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() { public void run() { if (mFragmentCallback != null) mFragmentCallback.onAPISetSbloccoPostiOk(result); } });
            }
        }
    }
}
