/*
 * Fetches details for one cinema from the mobile web service and hands them to a callback as a
 * flat map of element names to text. getFullData picks the cinema id, builds the request URL and
 * starts an XMLParse task. That task shows a blocking progress dialog, then runs a
 * Basic-authenticated GET on a worker thread. It turns the first InfoCinema element of the XML
 * reply into the map and dismisses the dialog. Finally it calls exactly one of the two callback
 * methods.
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
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetInfoCinema {
    /**
     * Static, so every instance shares it; getFullData writes it, but the task reads its URL from
     * the execute argument rather than from this field.
     */
    private static String url = "";
    protected Context context;
    private APIGetInfoCinemaCallback mFragmentCallback;

    public interface APIGetInfoCinemaCallback {
        void onAPIGetInfoCinemaOk(HashMap<String, String> object);
        void onAPIGetInfoCinemaError(String msg);
    }

    public APIGetInfoCinema(Context context, APIGetInfoCinemaCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    /**
     * The id defaults to "0", so with SingleCinema false and no current cinema (or one without an
     * "id_cinema" entry) the request ends in idcinema=0. With SingleCinema true the state manager
     * is read but its value is ignored.
     */
    public void getFullData() {
        try {
            // The cast requires the application object to be a DataManager; if it is not, the
            // exception lands in the catch below and the caller gets the error callback.
            MyStateManager mm = ((DataManager) context.getApplicationContext()).getStateManager();
            String id_cinema = "0";
            if (Constants.SingleCinema)
                id_cinema = Constants.IdCinema;
            else {
                if (mm != null && mm.getCurCinema() != null && mm.getCurCinema().get("id_cinema") != null)
                    id_cinema = mm.getCurCinema().get("id_cinema");
            }
            url = "https://mobile.cinematickets.example/mobile/WSC_Iphone.asmx/_getInfoCinema?idcinema=" + id_cinema;
            if (Constants.DEBUG)
                Log.d("APIGetInfoCinema", url);

            // Returns at once; the result arrives later through the callback, on the UI thread.
            new XMLParse().execute(url);
        } catch (Exception ex) {
            // Covers failures before the task starts; the message is always the empty string.
            if (mFragmentCallback != null)
                mFragmentCallback.onAPIGetInfoCinemaError("");
        }

    }

    /**
     * Created anew for each request, so its dialog field starts out null and the check in
     * onPreExecute always shows a fresh dialog.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss the dialog while the request runs;
                // only onPostExecute removes it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(String... args) {
            try {
                HttpParams httpParams = new BasicHttpParams();
                // Used twice, in milliseconds: 30 seconds to connect and 30 seconds of read
                // inactivity before a timeout IOException.
                int some_reasonable_timeout = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpGet request = new HttpGet(args[0]);
                // Adds a preemptive Basic Authorization header (credentials encoded as UTF-8,
                // false meaning not a proxy header), so no 401 round trip is needed.
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_WS_USERNAME", "YOUR_WS_PASSWORD"),
                        "UTF-8", false));

                HttpResponse response = client.execute(request);

                // Reads the whole body into memory whatever the HTTP status; an error page is
                // simply parsed as XML and usually yields no InfoCinema.
                String result = EntityUtils.toString(response.getEntity());
                // The body is already a String here, so the client's connections can be released
                // before parsing.
                client.getConnectionManager().shutdown();

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    HashMap<String, String> temp = null;

                    String text = null;
                    xpp.setInput(new StringReader(result));
                    int eventType = xpp.getEventType();


                    // Walks the pull events in order, remembering the last text seen; a child
                    // element's text is stored when its end tag arrives.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // Resetting to null means an element with no text of its own, such
                                // as <Nome/>, is never stored, because the put below requires
                                // non-null text.
                                text = null;
                                // A later InfoCinema start tag would replace the map, but the
                                // first closing tag returns, so only the first block is ever
                                // delivered.
                                if (tagname.equals("InfoCinema")) {
                                    temp = new HashMap<>();
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                if (tagname.equals("InfoCinema")) {
                                    return temp;
                                } else if (temp != null && tagname != null && text != null) {
                                    temp.put(tagname, text);
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            // Reached on network or parse failure, or when the reply never closes an InfoCinema
            // element.
            return null;
        }


        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception ee) {
            }

            // Null and an empty map, for example <InfoCinema></InfoCinema>, are both reported as
            // an error with an empty message.
            if (result != null && result.size() != 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetInfoCinemaOk(result);
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetInfoCinemaError("");
                    }
                });
            }
        }
    }
}
