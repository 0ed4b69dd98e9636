/*
 * Sends an access token to a login web service as a form POST and reports the parsed XML reply to
 * a callback on the UI thread. login sets the shared static url and the form fields and starts an
 * XMLParse task, which shows no progress dialog. doInBackground runs the authenticated request on
 * a worker thread and gathers the children of FacebookLoginResponse into a HashMap. onPostExecute
 * treats the reply as a success only when its "stato" entry is "1". The context must be an
 * AppCompatActivity, because onPostExecute casts it.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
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

public class APIFacebookLogin {

    /**
     * Static and shared by every instance; login writes it just before starting the task that
     * reads it.
     */
    private static String url = "";
    private APIFacebookLoginCallback mFragmentCallback;
    protected Context context;

    public APIFacebookLogin(Context appContext, APIFacebookLoginCallback fragmentCallback) {
        this.context = appContext;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * Besides the token, the request always sends an empty password and "1" for both cons_indmer
     * and cons_procom; each call starts its own task and produces its own callback.
     */
    public void login(String apiToken) {

        url = "https://mobile.cinema-api.example/mobile/WSC_Iphone.asmx/_FacebookLogin";

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("accessToken",apiToken));
        param.add(new BasicNameValuePair("password",""));
        param.add(new BasicNameValuePair("cons_indmer","1"));
        param.add(new BasicNameValuePair("cons_procom","1"));

        // debug
        if (Constants.DEBUG) Log.d("APIFacebookLogin", url);

        // execute() with no arguments passes an empty, non-null array, so the form body is always
        // attached.
        new XMLParse(param).execute();
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {

        private List<NameValuePair> param;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            // Only the superclass call runs, so no dialog is shown and nothing on screen reflects
            // this task until a callback runs.
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, String> doInBackground(String... args) {

            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts of 30000 ms; a timeout throws an IOException, caught
                // below, which leads to the Error callback.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpPost httppost = new HttpPost(url);

                String apiUser = "API_USERNAME";
                String apiPassword = "API_PASSWORD";

                Credentials creds = new UsernamePasswordCredentials(apiUser, apiPassword);
                // The Basic authorization header is sent with the first request rather than after
                // a server challenge.
                httppost.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));

                if (args != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(param));
                }

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                // get response
                String en = EntityUtils.toString(resEntity);
                // The body is already read into en, so the connection manager is shut down before
                // parsing.
                httpclient.getConnectionManager().shutdown();

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(en));
                    int eventType = xpp.getEventType();
                    String tag = null;
                    String text = null;
                    HashMap<String, String> resultData = null;

                    // Tags outside FacebookLoginResponse are ignored while resultData is null, and
                    // the map is returned as soon as that element closes; for
                    // <FacebookLoginResponse><stato>1</stato></FacebookLoginResponse> the result
                    // is {stato=1}, which counts as success.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tag = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            text = null;
                            if (tag.equals("FacebookLoginResponse")) resultData = new HashMap<String, String>();
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = xpp.getText();
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (tag.equals("FacebookLoginResponse")) return resultData;
                            // Values are the element's own text, cleared at each start tag, so
                            // a child with no text stores nothing.
                            if (resultData != null && tag != null && text != null)
                                resultData.put(tag, text);
                        }
                        eventType = xpp.next();
                    }

                } catch (Throwable t) {
                    // Parse errors are printed and fall through to return null.
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null comes back on any request or parse failure, or when the reply never closes
            // FacebookLoginResponse.
            return null;
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // A present stato key always has a non-null value, because only non-null text is
            // stored; any other value, such as "0", is a failure, and the callback gets an empty
            // message with no details from the server.
            if (result == null || !result.containsKey("stato") || !result.get("stato").equals("1")) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIFacebookLoginError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The whole map goes to the callback, so it can read fields other than
                            // stato.
                            mFragmentCallback.onAPIFacebookLoginOk(result);
                        }
                    }
                });

            }
        }
    }

    /**
     * At most one method runs per login, on the UI thread; errMsg is always empty in the calls
     * made here.
     */
    public interface APIFacebookLoginCallback {
        void onAPIFacebookLoginOk(HashMap<String,String> fbData);
        void onAPIFacebookLoginError(String errMsg);
    }
}
