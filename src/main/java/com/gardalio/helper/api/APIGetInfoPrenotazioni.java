/*
 * Loads the current user's orders for one cinema from the mobile web service as a list of field
 * maps. getFullData builds a tokenised request URL from the cinema id, the user's email and a hash
 * computed by the state manager, then stores it in the static field that XMLParse reads. The task
 * shows a blocking progress dialog and performs a Basic-authenticated GET. It collects every
 * non-empty Ordini element until the closing InfoIdordini tag. On the UI thread it then sorts the
 * list by pickup code and passes it to the callback, or reports an error when nothing could be
 * parsed.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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
import java.util.Collections;
import java.util.Comparator;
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

public class APIGetInfoPrenotazioni {
    /**
     * Static and read by doInBackground, so getFullData must set it before the task runs; every
     * instance shares the same value.
     */
    private static String url = "";
    protected Context context;
    private APIGetInfoPrenotazioniCallback mFragmentCallback;

    public interface APIGetInfoPrenotazioniCallback {
        void onAPIGetInfoPrenotazioniOk(ArrayList<HashMap<String, String>> object);
        void onAPIGetInfoPrenotazioniError(String msg);
    }

    public APIGetInfoPrenotazioni(Context context, APIGetInfoPrenotazioniCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public void getFullData(String id_cinema) {
        // Requires the application object to be a DataManager; unlike the other calls here, this
        // cast is outside any try block.
        MyStateManager mm = ((DataManager) context.getApplicationContext()).getStateManager();
        String secretCode = "";
        try {
            // request token: hash of cinema id, user and shared salt
            secretCode = id_cinema+"&" + mm.getUsername() + "&YOUR_TOKEN_SALT";
            // Exceptions from building or hashing are swallowed, and the URL is still built with
            // secretCode as it stood at that moment.
            secretCode = mm.computeHash(secretCode);
        } catch (Exception ex) {

        }
        // Email and token are URL-encoded because they may contain characters such as '@' or '+',
        // while id_cinema is appended raw and tokenId is always 1.
        url = "https://mobile.cinematickets.example/mobile/WSC_Iphone.asmx/_getAllTransactionFromEmail?idcinema="+id_cinema+"&email=" + Uri.encode(mm.getUsername())+"&token="+Uri.encode(secretCode)+"&tokenId=1";
        if (Constants.DEBUG)
            Log.d("APIGetInfoPrenotazioni", url);

        // The empty argument is ignored; the task reads the static url.
        new XMLParse().execute("");
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            // Collects orders as they close, but it is only handed back if the InfoIdordini end
            // tag is reached; otherwise the method returns null.
            ArrayList<HashMap<String, String>> result = new ArrayList<>();

            try {
                HttpParams httpParams = new BasicHttpParams();
                int some_reasonable_timeout = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpGet request = new HttpGet(url);
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_WS_USERNAME", "YOUR_WS_PASSWORD"),
                        "UTF-8", false));

                HttpResponse response = client.execute(request);

                // The whole body is read as a string before parsing, whatever the HTTP status.
                String result2 = EntityUtils.toString(response.getEntity());

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    HashMap<String, String> temp = null;

                    String text = null;
                    xpp.setInput(new StringReader(result2));
                    int eventType = xpp.getEventType();


                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // An empty string means an element with no text is still stored,
                                // with "" as its value.
                                text = "";
                                // Each Ordini opens a new map, so maps already added to the list
                                // are not touched by later fields.
                                if (tagname.equals("Ordini")) {
                                    temp = new HashMap<>();
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                if (tagname.equals("Ordini")) {
                                    // An Ordini with no stored fields is left out. temp is not
                                    // cleared here, so any field that closes before the next
                                    // Ordini starts goes into the map just added.
                                    if (!temp.isEmpty()) result.add(temp);
                                } else if (tagname.equals("InfoIdordini"))
                                    return result;
                                else if (temp != null && tagname != null && text != null) {
                                    // For example <CODICE_RITIRO>AB12</CODICE_RITIRO> inside an
                                    // Ordini stores "CODICE_RITIRO" -> "AB12" in that order's map.
                                    temp.put(tagname, text);
                                }
                                break;

                            default:
                                break;
                        }
                        eventType = xpp.next();
                    }
                } catch (Throwable t) {
                    // A parse failure drops everything collected so far and leads to the null
                    // return.
                    t.printStackTrace();
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            // Reached after network or parse errors, or when the reply never closes InfoIdordini.
            return null;
        }


        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception ee) {
            }

            // Only null is an error; an empty list, meaning no orders, is passed to the success
            // callback.
            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetInfoPrenotazioniError("");
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Sorts the same list instance the callback receives, in place, just
                        // before delivery.
                        Collections.sort(result, new CustomComparator());
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetInfoPrenotazioniOk(result);
                    }
                });
            }
        }
    }

    /**
     * Orders maps by their CODICE_RITIRO value without regard to case, so "ab12" sorts before
     * "AB13".
     */
    public class CustomComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            // Both maps must hold a CODICE_RITIRO entry, since the value is dereferenced directly.
            return o1.get("CODICE_RITIRO").compareToIgnoreCase(o2.get("CODICE_RITIRO"));
        }
    }
}
