/*
 * Looks up the trailer clips for a film permalink in an XML feed and returns the MP4 files listed
 * there. Each file becomes a map with format, an optional size, and url. getTrailerUrl builds the
 * feed URL and starts an XMLParse task, which shows a loading dialog and performs an
 * unauthenticated GET on a background thread. The task filters file elements by their format
 * attribute and by their url text. On the main thread it then dismisses the dialog and calls Ok
 * with the list, or Error with an empty message. The context must be an AppCompatActivity.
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
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetTrailer {

    /**
     * Called on the main thread from onPostExecute; Ok only ever receives a list with at least one
     * entry.
     */
    public interface APIGetTrailerCallback {
        public void onAPIGetTrailerOk(ArrayList<HashMap<String,String>> result);
        public void onAPIGetTrailerError(String error);
    }

    private APIGetTrailerCallback mFragmentCallback;
    protected Context context;

    /**
     * Shared by all instances; each call hands its value to its own task.
     */
    private static String url = "";

    public APIGetTrailer(Context context, APIGetTrailerCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    public void getTrailerUrl(String permalink) {

        // The permalink is inserted into the path without encoding, so it must already be a valid
        // path segment.
        url = "http://it.feed.previewnetworks.com/v3.1/cinema/"+
               permalink+"/YOUR_FEED_CLIENT_ID?clip_type=1-2";
        if (Constants.DEBUG) Log.d("APIGetTrailer",url);

        XMLParse xmlParse = new XMLParse();
        // The call is asynchronous; the clips arrive only through the callback.
        xmlParse.execute(url);

    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String,String>>> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch; each task starts with pDialog null, so a
            // non-cancellable dialog is always shown until onPostExecute.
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

                // Both values are milliseconds: 30 s to connect and 30 s of read inactivity.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                // No Authorization header is added to this request.
                HttpGet httpGet = new HttpGet(params[0]);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                // The body is read fully before the connection manager is shut down, because
                // shutdown releases the underlying connection.
                String xml = EntityUtils.toString(entity);
                client.getConnectionManager().shutdown();
                try {

                    XmlPullParserFactory parserfactory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = parserfactory.newPullParser();
                    xpp.setInput(new StringReader(xml));
                    int eventType = xpp.getEventType();

                    HashMap<String,String> currentItem = null;
                    // Not cleared at start tags, so it holds the most recent text event until
                    // another one replaces it.
                    String text = null;

                    // The loop ends early only at the closing clips tag; reaching the document end
                    // instead leads to the null return.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // only mp4 files are collected
                                if (tagname.equals("file")) {
                                    // Only files whose format attribute is mp4 start an item;
                                    // other formats leave no current item.
                                    currentItem = null;
                                    if(xpp.getAttributeValue(null,"format") != null && xpp.getAttributeValue(null,"format").equals("mp4")) {
                                        currentItem = new HashMap<>();
                                        // Since format comes from the attribute, every collected
                                        // map has format=mp4; size is added only when the
                                        // attribute is present.
                                        currentItem.put("format", xpp.getAttributeValue(null, "format"));
                                        if(xpp.getAttributeValue(null,"size") != null) {
                                            currentItem.put("size", xpp.getAttributeValue(null, "size"));
                                        }
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                // A file is kept only if a url was stored for it.
                                if (tagname.equals("file") && currentItem != null && !currentItem.isEmpty() && currentItem.containsKey("url")) {
                                    result.add(currentItem);
                                }
                                else if(tagname.equals("clips")) {
                                    // Closing clips returns the files collected so far, which can
                                    // be none.
                                    return result;
                                }
                                else {
                                    // Only a closing url tag inside an mp4 file stores text, and
                                    // only if that text contains .mp4 somewhere. A later
                                    // qualifying url in the same file overwrites the earlier one.
                                    if(currentItem != null && tagname != null && tagname.equals("url") && text != null && text.indexOf(".mp4") != -1) {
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
                    // Parse failures end here and fall through to the null return.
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

            // Reached after any caught exception or when no closing clips tag was met.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String,String>> result) {

            // The cast to AppCompatActivity is guarded only here; the callback posts below cast
            // without a catch.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e) {}

            // An empty list, such as a feed with no mp4 file carrying a url, is reported as an
            // error just like a failed request.
            if(result == null || result.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetTrailerError("");
                    }
                });
            }
            else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGetTrailerOk(result);
                    }
                });
            }

        }

    }

}
