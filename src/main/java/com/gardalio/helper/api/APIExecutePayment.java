/*
 * Posts a caller-built list of form fields to a payment web service and reports the XML reply, as
 * a map of element names to text, to a callback on the UI thread. executePayment stores the target
 * in the shared static url and starts an XMLParse task. The task shows a non-cancelable progress
 * dialog, runs the authenticated POST on a worker thread and collects each child of the
 * ResponsePayment element into a HashMap. Its onPostExecute closes the dialog and chooses Ok or
 * Error from the "Error" and "Esito" entries. The context must be an AppCompatActivity, because it
 * is cast to one.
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIExecutePayment {

    /**
     * Static and shared by all instances; executePayment sets it before the task starts, and
     * doInBackground reads it.
     */
    private static String url = "";

    private APIExecutePaymentCallback mFragmentCallback;
    protected Context context;

    public APIExecutePayment(Context appContext, APIExecutePaymentCallback fragmentCallback) {
        this.context = appContext;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * param becomes the form body; the task holds this same list, so changing it after this call
     * but before the worker encodes it changes what is sent.
     */
    public void executePayment(List<NameValuePair> param) {
        url = "https://checkout.cinema-api.example/iphone/WSC_Payment_SSB.asmx/executePayment";

        if (Constants.DEBUG) Log.d("APIExecutePayment", url);
        // A new task per call, since an AsyncTask instance can run only once.
        new XMLParse(param).execute();
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {

        private ProgressDialog pDialog;
        private List<NameValuePair> param;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // For a new task pDialog is always null, so a fresh dialog is shown each time, and
            // only onPostExecute dismisses it.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();

            }

        }

        @Override
        protected HashMap<String, String> doInBackground(String... args) {

            try {

                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts of 30000 ms each; a timeout raises an IOException,
                // caught below, which gives a null result and the Error callback.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpPost httppost = new HttpPost(url);

                String apiUser = "API_USERNAME";
                String apiPassword = "API_PASSWORD";

                Credentials creds = new UsernamePasswordCredentials(apiUser, apiPassword);
                // Credentials go in a Basic header sent with the first request, so no challenge
                // round trip is needed.
                httppost.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));

                // execute() was called with no arguments, which gives an empty array rather than
                // null, so the encoded form body is always set.
                if (args != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(param));
                }

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                // get response
                String en = EntityUtils.toString(resEntity);
                // The body is already buffered in en, so the connection can be released before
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

                    // Elements before ResponsePayment opens are skipped because resultData is
                    // still null; when it closes the map is returned at once, and the rest of the
                    // reply is ignored. For
                    // <ResponsePayment><Error>false</Error><Esito>00</Esito></ResponsePayment> the
                    // map is {Error=false, Esito=00}.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tag = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            text = null;
                            if (tag.equals("ResponsePayment")) resultData = new HashMap<String, String>();
                        } else if (eventType == XmlPullParser.TEXT) {
                            text = xpp.getText();
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (tag.equals("ResponsePayment")) return resultData;
                            // Each closing tag stores its own text (cleared at each start tag),
                            // so a child with no text stores nothing, and a repeated tag name
                            // keeps only its last value.
                            if (resultData != null && tag != null && text != null)
                                resultData.put(tag, text);
                        }
                        eventType = xpp.next();
                    }

                } catch (Throwable t) {
                    // Parse failures are printed and fall through to return null, which leads to
                    // the Error callback.
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on any failure, or when the reply has no closing ResponsePayment element.
            return null;
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            // Already on the UI thread, so runOnUiThread runs the dismissal at once, before either
            // callback; an exception from the cast is swallowed here, but the casts below are not
            // guarded.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }

            // Success needs Error to equal "false" and Esito to equal "00", both exactly; for
            // example Error=false with Esito=05, or a missing Esito, takes the error branch.
            if (result == null || result.get("Error") == null || !result.get("Error").equals("false") || result.get("Esito") == null || !result.get("Esito").equals("00"))  {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The server's errorMessage is passed on when present; a null result
                            // or a map without that key both give "".
                            if (result != null && result.get("errorMessage") != null) {
                                mFragmentCallback.onAPIExecutePaymentError(result.get("errorMessage"));
                            } else {
                                mFragmentCallback.onAPIExecutePaymentError("");
                            }
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The whole map is passed, so the callback can read any other fields
                            // the reply contained.
                            mFragmentCallback.onAPIExecutePaymentOk(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * At most one method runs per request, on the UI thread, and neither runs if the callback is
     * null.
     */
    public interface APIExecutePaymentCallback {
        public void onAPIExecutePaymentOk(HashMap<String, String> response);
        public void onAPIExecutePaymentError(String errorMessage);
    }
}
