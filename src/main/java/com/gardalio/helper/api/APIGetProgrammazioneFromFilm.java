/*
 * Fetches the screening schedule of the current film from a web service and gives it to a callback
 * as a list of string maps. getFullData builds the request URL from the cinema and film held by
 * the application's state manager and starts an XMLParse task. The task shows a loading dialog and
 * performs an authenticated GET on a background thread. It flattens each film element into a map
 * from child tag name to text. Back on the main thread it dismisses the dialog and calls either
 * the Ok or the Error callback. The context must be an AppCompatActivity, because it owns the
 * dialog and is cast for runOnUiThread.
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

public class APIGetProgrammazioneFromFilm {

    /**
     * Both methods are called on the main thread from onPostExecute, and this class always passes
     * an empty string as the error message.
     */
    public interface APIGetProgrammazioneFromFilmCallback {
        public void onAPIGetProgrammazioneFromFilmOk(ArrayList<HashMap<String,String>> result);
        public void onAPIGetProgrammazioneFromFilmError(String error);
    }

    /**
     * May be null; the dialog is then still dismissed, but the result goes nowhere.
     */
    private APIGetProgrammazioneFromFilmCallback mFragmentCallback;
    protected Context context;

    /**
     * Static, so every instance shares one URL; each getFullData call hands its value to its own
     * task.
     */
    private static String url = "";

    public APIGetProgrammazioneFromFilm(Context context, APIGetProgrammazioneFromFilmCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    public void getFullData() {

        // The cast requires the application class to be DataManager, or a ClassCastException is
        // thrown here.
        DataManager dm = (DataManager) context.getApplicationContext();
        MyStateManager myStateManager = dm.getStateManager();

        // Values are joined without URL encoding, so the cinema id and title hash must already be
        // URL-safe. A current film is always required, and a current cinema is also needed unless
        // SingleCinema selects the fixed Constants.IdCinema.
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx/" +
               "_getProgrammazioneFromFilm?id_cinema="+(Constants.SingleCinema ? Constants.IdCinema : myStateManager.getCurCinema().get("id_cinema"))+
               "&hash_titolo="+myStateManager.getCurFilm().get("HashTitoloFilm");
        if (Constants.DEBUG) Log.d("APIGetProgrammazioneFromFilm",url);

        XMLParse xmlParse = new XMLParse();
        // execute returns at once, so the data reaches the caller only through the callback.
        xmlParse.execute(url);

    }

    /**
     * The result is the parsed list, or null to signal failure; no progress values are ever
     * published.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String,String>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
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
        protected ArrayList<HashMap<String,String>> doInBackground(String... params) {

            ArrayList<HashMap<String, String>> result = new ArrayList<>();

            try
            {
                HttpParams httpParams = new BasicHttpParams();

                // Both limits are in milliseconds: 30 s to connect and 30 s of read inactivity.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                HttpGet httpGet = new HttpGet(params[0]);

                // basic authentication header
                Header authHeader = BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"), "UTF-8", false);
                // Because the header is added up front, credentials go out on the first request
                // without waiting for a challenge; false makes it a server header, not a proxy
                // header.
                httpGet.addHeader(authHeader);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                // The whole body is read into a string before shutdown, since shutting down the
                // connection manager releases the connection the entity reads from.
                String xml = EntityUtils.toString(entity);
                client.getConnectionManager().shutdown();
                try {

                    XmlPullParserFactory parserfactory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = parserfactory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType = xpp.getEventType();

                    HashMap<String,String> currentItem = null;
                    // Holds the text of the element being read; cleared at each start tag, so an
                    // empty element stores nothing.
                    String text = null;

                    // Returning from inside the loop at the closing list tag is the only path that
                    // yields a non-null list.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                text = null;
                                // Each film start tag begins a fresh map; fields seen before the
                                // first film have no map and are dropped.
                                if (tagname.equals("film")) {
                                    currentItem = new HashMap<>();
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                if (tagname.equals("film")) {
                                    // Empty films are skipped: <film><x>1</x></film><film/> yields
                                    // one map {x=1}.
                                    if(!currentItem.isEmpty()) result.add(currentItem);
                                }
                                else if(tagname.equals("programmazioneList")) {
                                    // The list built so far is returned here, and the rest of the
                                    // document is not read.
                                    return result;
                                }
                                else {
                                    // A repeated tag name within one film overwrites the earlier
                                    // value. Since text is cleared only at start tags, a tag
                                    // closing after child elements gets the last text seen, such
                                    // as whitespace between children.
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
                    // Any parse failure ends here and falls through to the null return.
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

            // Reached after a caught exception, or when the document ends without a closing
            // programmazioneList.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String,String>> result) {

            // Only this first cast to AppCompatActivity is inside the catch; the callback casts
            // below would throw for any other context.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {}

            // A schedule with no films is therefore reported as an error with an empty message,
            // just like a failed request.
            if(result == null || result.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetProgrammazioneFromFilmError("");
                    }
                });
            }
            else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetProgrammazioneFromFilmOk(result);
                    }
                });
            }

        }

    }

}
