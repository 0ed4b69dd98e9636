/*
 * Looks up the cinemas showing the current film by querying a web service with that film's hash,
 * and returns them as string maps sorted by display name. getFullData builds the URL from the
 * state manager's current film and starts an AsyncTask. The task shows a blocking progress dialog,
 * fetches with Basic authentication and pull-parses each cinemas element into a map. Then, on the
 * UI thread, it rewrites every cinema name, sorts the list and calls back. Failures and empty
 * results both reach the error callback.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetCinemasFromCoordinateAndFilm {

    /**
     * Static, so every instance shares it, and the task reads it when it runs.
     */
    private static String url = "";
    private APIGetCinemasFromCoordinateAndFilmCallback mFragmentCallback;
    protected Context context;

    public APIGetCinemasFromCoordinateAndFilm(Context context, APIGetCinemasFromCoordinateAndFilmCallback callback){
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public interface APIGetCinemasFromCoordinateAndFilmCallback {
        void onAPIGetCinemasFromCoordinateAndFilmOk(ArrayList<HashMap<String, String>> cinemas);
        void onAPIGetCinemasFromCoordinateAndFilmError(String error);

    }

    public void getFullData() {

        MyStateManager cS = ((DataManager)context.getApplicationContext()).getStateManager();

        // Latitude and longitude are fixed at 0 and max_dist at 100000. The film hash is taken
        // unencoded from the current film map, so a film must be selected before this call.
        url = "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_getCinemasFromCoordinateAndFilm?idgruppo=0&latitudine=0&longitudine=0&max_dist=100000&hash_titolo="+cS.getCurFilm().get("HashTitoloFilm");
        if(Constants.DEBUG) Log.d("APIGetCinemasFromCoordinateAndFilm", url);
        // Must follow the url assignment, because doInBackground reads the static field.
        new XMLParse().execute();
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
            // Filled as cinemas elements close, and returned only when the enclosing list tag
            // closes.
            ArrayList<HashMap<String, String>> ProductsList = new ArrayList<>();

            try{

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);

                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpGet request = new HttpGet(url);
                // Attaches a Basic Authorization header up front, before any server challenge.
                request.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_API_USER", "YOUR_API_PASSWORD"),
                        "UTF-8", false));
                String responseString = EntityUtils.toString(httpClient.execute(request).getEntity());

                try{
                    final XmlPullParserFactory factorytwo = XmlPullParserFactory.newInstance();
                    final XmlPullParser xpp = factorytwo.newPullParser();
                    xpp.setInput( new StringReader(responseString));
                    int eventType = xpp.getEventType();

                    HashMap<String, String> map = null;
                    String tmp_nameObject = null;

                    // Each cinemas element becomes a map, and each child end tag stores the text
                    // seen since its start tag, so <cinema>Sala_Due</cinema> puts cinema=Sala_Due.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name = xpp.getName();

                        if (eventType == XmlPullParser.START_TAG)
                        {
                            // Clearing the text at every start tag stops earlier content from
                            // being stored under the next element.
                            tmp_nameObject = "";
                            if(name.equals("cinemas"))
                                map = new HashMap<>();
                        }
                        else if (eventType == XmlPullParser.END_TAG)
                        {
                            if(name.equals("cinemas")){
                                // Cinema entries with no fields are dropped.
                                if (!map.isEmpty())
                                    ProductsList.add(map);
                            }
                            else if(name.equals("cinemasDistanceList")){
                                // Reaching the closing cinemasDistanceList tag is the only way a
                                // list is returned; otherwise null follows.
                                return ProductsList;
                            }
                            else{
                                if (map != null && name!=null && tmp_nameObject!=null)
                                    map.put(name, tmp_nameObject);
                            }
                        }
                        else if (eventType == XmlPullParser.TEXT)
                        {
                            tmp_nameObject = xpp.getText();
                        }
                        eventType = xpp.next();
                    }
                }
                catch(Throwable t){
                    // Only logged; the method then returns null.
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
        protected void onPostExecute(final ArrayList<HashMap<String, String>> results) {

            try {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (final Exception e) {
            }

            // Null and an empty list both go to the error callback, so the success path always
            // sees at least one cinema.
            if(results == null || results.size()==0){

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback!=null) mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmError("");
                    }
                });
                return;
            }

            MyStateManager cS = ((DataManager)context.getApplicationContext()).getStateManager();

            for(int i=0; i<results.size(); i++){
                HashMap<String, String> hm = results.get(i);
                // Each map must hold cinema and idimage fields. A name containing uci plus a space
                // in any case, or an idimage exactly equal to uci, goes through the state
                // manager's normalizer.
                if(hm.get("cinema").toLowerCase().contains("uci ") || hm.get("idimage").equals("uci")){
                    String cinema_name = cS.normalizeUciCinemaName(hm.get("cinema"));
                    hm.remove("cinema");
                    hm.put("cinema", cinema_name);
                }
                else{
                    // Other names only have underscores turned into spaces, so Sala_Due becomes
                    // Sala Due.
                    String cinema_name = hm.get("cinema").replace("_"," ");
                    hm.remove("cinema");
                    hm.put("cinema", cinema_name);
                }
            }

            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                public void run() {

                    // Sorting runs after renaming, so the order follows the shown names, compared
                    // case-insensitively. The sorted list is the one passed to the callback.
                    Collections.sort(results, new CustomComparator());

                    if(mFragmentCallback!=null) mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmOk(results);
                }
            });
        }
    }

    /**
     * Orders maps by their cinema value, ignoring case; both maps must contain that key.
     */
    public class CustomComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            // Negative when o1's name sorts first, so alpha comes before Beta.
            return o1.get("cinema").compareToIgnoreCase(o2.get("cinema"));
        }
    }
}
