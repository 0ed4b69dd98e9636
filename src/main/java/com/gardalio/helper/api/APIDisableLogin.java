/*
 * Sends an email and password as a form POST to a remote web service and reports the reply to a
 * callback on the UI thread. disableLogin sets the shared static url and the form fields, then
 * starts an XMLParse task. The task's onPreExecute shows a non-cancelable progress dialog. Its
 * doInBackground runs the authenticated request on a worker thread and takes the text of the
 * closing "int" element from the XML reply. Its onPostExecute closes the dialog and calls the Ok
 * callback with that text, or the Error callback with an empty string. The context given to the
 * constructor must be an AppCompatActivity, because onPostExecute casts it to one.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class APIDisableLogin {

    /**
     * Static, so every instance shares it; disableLogin writes it just before starting the task,
     * and doInBackground reads it on the worker thread.
     */
    private static String url = "";

    /**
     * May be null, in which case the result is dropped once the dialog closes.
     */
    private APIDisableLoginCallback mFragmentCallback;
    protected Context context;

    public APIDisableLogin(Context appContext, APIDisableLoginCallback fragmentCallback) {
        this.context = appContext;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * Each call starts its own task, so two calls in a row send two requests and produce two
     * callbacks; user is sent as the "email" field.
     */
    public void disableLogin(String user, String pwd) {
        url = "https://mobile.cinema-api.example/mobile/WSC_Iphone.asmx/_disableLogin";

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("email",user));
        param.add(new BasicNameValuePair("pwd",pwd));

        if (Constants.DEBUG) Log.d("APIDisableLogin", url);
        // execute() with no arguments hands doInBackground an empty, non-null array, so the form
        // body is always attached.
        new XMLParse(param).execute();
    }

    /**
     * An AsyncTask instance can run only once, so disableLogin builds a fresh one for each
     * request.
     */
    private class XMLParse extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private List<NameValuePair> param;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // For a new task pDialog is always null, so a dialog is created each time;
            // setCancelable(false) keeps it on screen until onPostExecute dismisses it.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();

            }
        }

        @Override
        protected String doInBackground(String... args) {

            try {

                String apiUser = "API_USERNAME";
                String apiPassword = "API_PASSWORD";

                Credentials creds = new UsernamePasswordCredentials(apiUser, apiPassword);
                HttpPost httppost = new HttpPost(url);
                // The Basic authorization header is added before sending rather than after a
                // server challenge, so the first request already carries the credentials.
                httppost.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));

                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are both 30000 ms; a timeout throws an IOException,
                // caught below, so the task returns null and the Error callback runs.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                if (args != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(param));
                }

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                // get response
                String en = EntityUtils.toString(resEntity);
                // The body is already read into en, so the connection manager can be shut down
                // before parsing.
                httpclient.getConnectionManager().shutdown();

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(en));
                    int eventType = xpp.getEventType();
                    String tag = null;
                    String text = null;

                    // text is not reset at start tags, so at the closing "int" tag it holds the
                    // most recent text event; for a reply <int>1</int> that is "1", which becomes
                    // the result.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tag = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = xpp.getText();
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (tag.equals("int")) {

                                return text;

                            }
                        }
                        eventType = xpp.next();
                    }

                } catch (Throwable t) {
                    // Parse errors are printed and fall through to the final return null, which
                    // onPostExecute treats as a failure.
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when the request fails or the reply has no closing "int" element.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs each Runnable at
            // once and the dialog closes before the callback fires; a failing cast is swallowed
            // here, but the later casts are not guarded.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }

            // Any non-null string counts as success; its value is not inspected here, so the
            // callback decides what it means.
            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIDisableLoginError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIDisableLoginOk(result);
                        }
                    }
                });

            }
        }
    }

    /**
     * At most one method runs per request, on the UI thread, and the error path always passes an
     * empty string.
     */
    public interface APIDisableLoginCallback {
        public void onAPIDisableLoginOk(String risposta);
        public void onAPIDisableLoginError(String risposta);
    }
}
