/*
 * Fetches the full film list from a web service with an authenticated GET and gives it to a
 * callback on the UI thread. Each Films element of the XML reply becomes a map of field names to
 * text. getFullData sets the shared static url and starts an XMLParse task that shows a
 * non-cancelable loading dialog. doInBackground builds the list and, for each film with a
 * TitoloFilm, adds a TitoloFilm2 entry from MyStateManager.fixFilmName. onPostExecute closes the
 * dialog. On success it collapses films that share a TitoloFilm with
 * clearListFromDuplicateTitoloFilm and sorts the rest with CustomComparator before the Ok
 * callback. The context must be an AppCompatActivity.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.MyStateManager;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.Credentials;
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

public class APIGetAllFilmsFromGroup {

    /**
     * Static and shared; getFullData sets it just before starting the task that reads it.
     */
    private static String url = "";

    private APIGetAllFilmsFromGroupCallback mFragmentCallback;
    protected Context context;

    public APIGetAllFilmsFromGroup(Context appContext, APIGetAllFilmsFromGroupCallback fragmentCallback) {
        this.context = appContext;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * The query string is fixed, so every call requests the same data; each call starts a new task
     * and yields its own callback.
     */
    public void getFullData() {
        // web service
        url = "https://mobile.cinema-api.example/mobile/WSC_Iphone.asmx/_getAllFilmsFromGroupOrCinemaAndDate?idgruppo=0&idcinema=0";

        // debug
        if (Constants.DEBUG) Log.d("APIGetAllFilmsFromGroup", url);

        new XMLParse().execute();
    }

    /**
     * This sorts on TitoloFilm2, which is set only when TitoloFilm is present; an entry without
     * it sorts as an empty title.
     */
    public class CustomComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            String t1 = o1.get("TitoloFilm2"), t2 = o2.get("TitoloFilm2");
            // compareToIgnoreCase puts "apple" before "Banana", which a plain compareTo would not.
            return (t1 != null ? t1 : "").compareToIgnoreCase(t2 != null ? t2 : "");
        }
    }

    /**
     * Keys are TitoloFilm values, so films with the same title collapse into one. The
     * LinkedHashMap keeps the position where a title first appeared but the map from its last
     * occurrence: [A1, B, A2] gives [A2, B]. Maps without a TitoloFilm share the null key and
     * collapse too. A new list is returned and the input is left unchanged.
     */
    public ArrayList<HashMap<String, String>> clearListFromDuplicateTitoloFilm(ArrayList<HashMap<String, String>> responseList) {
        //create a temporary map
        Map<String, HashMap<String, String>> tempMap = new LinkedHashMap<String, HashMap<String, String>>();

        //iterate through list and add elements to map
        for (int i = 0; i < responseList.size(); i++) {
            tempMap.put(responseList.get(i).get("TitoloFilm"), responseList.get(i));  //last occurrence of the value remains
        }

        //return values() of the map
        return new ArrayList<HashMap<String, String>>(tempMap.values());
    }

    /**
     * A new task per getFullData call, since an AsyncTask instance runs only once.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception while building or showing the dialog is swallowed, so the request
            // still runs.
            try {
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getString(R.string.Loading));
                    pDialog.setIndeterminate(true);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            // Filled as each Films element closes, but returned only when filmList closes;
            // otherwise the method returns null and the parsed films are dropped.
            ArrayList<HashMap<String, String>> resultFinal = new ArrayList();

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // 30000 ms connect and read timeouts; a timeout throws an IOException, caught
                // below, which gives null and the Error callback.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                HttpGet httpget = new HttpGet(url);

                String apiUser = "API_USERNAME";
                String apiPassword = "API_PASSWORD";

                Credentials creds = new UsernamePasswordCredentials(apiUser, apiPassword);
                // The Basic authorization header is sent with the first request rather than after
                // a server challenge.
                httpget.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntity = response.getEntity();
                // get response
                String en = EntityUtils.toString(resEntity);
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(en));
                    int eventType = xpp.getEventType();
                    String tag = null;
                    String text = null;
                    HashMap<String, String> resultData = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tag = xpp.getName();
                        if (eventType == XmlPullParser.START_TAG) {
                            // text resets to an empty string at each start tag, so an empty child
                            // such as <Sala/> is stored as "" rather than left out.
                            text = "";
                            // A new map starts at each Films element; fields before the first one
                            // are skipped because resultData is still null.
                            if (tag.equals("Films")) resultData = new HashMap<String, String>();
                        } else {
                            if (eventType == XmlPullParser.TEXT) {
                                text = xpp.getText();
                            } else {
                                if (eventType == XmlPullParser.END_TAG) {
                                    if (tag.equals("Films")) {
                                        // A Films element with no stored children is not added to
                                        // the list.
                                        if (!resultData.isEmpty()) {
                                            if (resultData.containsKey("TitoloFilm") && resultData.get("TitoloFilm") != null) {
                                                // TitoloFilm2 holds the fixFilmName form of the
                                                // title, and CustomComparator sorts on it.
                                                resultData.put("TitoloFilm2", MyStateManager.fixFilmName(resultData.get("TitoloFilm")));
                                            }
                                            resultFinal.add(resultData);
                                        }
                                    } else if (tag.equals("filmList")) {
                                        // Returning here ends parsing, so anything after filmList
                                        // in the reply is ignored.
                                        return resultFinal;
                                    } else if (resultData != null && tag != null && text != null) {
                                        resultData.put(tag, text);
                                    }
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable t) {
                    // Parse errors are printed and fall through to the return null below.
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
        protected void onPostExecute(final ArrayList<HashMap<String, String>> films) {
            // Already on the UI thread, so runOnUiThread runs this at once and the dialog closes
            // before either callback; a failing cast is swallowed here, but the casts below are
            // not guarded.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    }
                });
            } catch (Exception e) {
            }

            // An empty but non-null list counts as success and reaches the Ok callback as an empty
            // list.
            if (films == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllFilmsFromGroupError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<HashMap<String, String>> filmsFinal = new ArrayList();
                        // Duplicates are removed before sorting, so which copy of a title survives
                        // depends on the server's order, not on the sorted order.
                        filmsFinal = clearListFromDuplicateTitoloFilm(films);
                        Collections.sort(filmsFinal, new CustomComparator());

                        if (mFragmentCallback != null) {
                            // The callback gets the deduplicated, sorted copy; the list built in
                            // doInBackground keeps its original order.
                            mFragmentCallback.onAPIGetAllFilmsFromGroupOk(filmsFinal);
                        }
                    }
                });
            }
        }
    }

    /**
     * At most one method runs per request, on the UI thread; errMsg is always empty in the calls
     * made here.
     */
    public interface APIGetAllFilmsFromGroupCallback {
        void onAPIGetAllFilmsFromGroupOk(ArrayList<HashMap<String, String>> films);
        void onAPIGetAllFilmsFromGroupError(String errMsg);
    }
}
