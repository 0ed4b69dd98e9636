/*
 * Fetches the cinema list for group 0 from a web service and hands it, cleaned and sorted, to a
 * callback. getFullData sets the shared static url and starts an XMLParse task. The task shows a
 * blocking progress dialog, downloads XML with basic authentication on a worker thread, and turns
 * each cinemas element into a map from child tag name to text. Back on the UI thread it rewrites
 * each cinema name, sorts the list and calls onAPIGetCinemasFromGroupOk, or calls
 * onAPIGetCinemasFromGroupError when nothing was read. The context must be an AppCompatActivity
 * whose application object is a DataManager.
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

import org.apache.http.Header;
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

public class APIGetCinemasFromGroup {
	
	/**
	 * Static, so every instance shares it; doInBackground reads whatever value getFullData stored
	 * last.
	 */
	private static String url = "";
	protected Context context;
	private APIGetCinemasFromGroupCallback mFragmentCallback;
	
	//OBSERVER PATTERN
	public interface APIGetCinemasFromGroupCallback {
		/**
		 * Receives the entries already sorted by cinema name, one map per cinemas element.
		 */
		void onAPIGetCinemasFromGroupOk(ArrayList<HashMap<String, String>> data);
		/**
		 * In this class it is always called with an empty message, whether the request failed or
		 * the list was empty.
		 */
		void onAPIGetCinemasFromGroupError(String message);
	}

	public APIGetCinemasFromGroup(Context ctx, APIGetCinemasFromGroupCallback callback) {
		this.context = ctx;
		mFragmentCallback = callback;
	}

	public void getFullData() {
		url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx/_getCinemasFromGroup?idgruppo=0";
		if (Constants.DEBUG)
			Log.d("APIGetCinemasFromGroup", url);
		// Returns at once; the result arrives later through the callback on the UI thread.
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
	    private ProgressDialog pDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Each call builds a fresh task, so pDialog is null here and a dialog is always shown;
	        // it cannot be cancelled, so the screen stays blocked until onPostExecute dismisses
	        // it.
	        if (pDialog == null || !pDialog.isShowing()) {
	        	pDialog = new ProgressDialog(context);
		        pDialog.setMessage(context.getString(R.string.Loading));
		        pDialog.setIndeterminate(true);
		        pDialog.setCancelable(false);
		        pDialog.show();
	        }
	    }
	    
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... arg0) {
			ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			
			try
			{
			    HttpParams httpParams = new BasicHttpParams();
			    // Both limits are in milliseconds: 30 s to connect and 30 s of silence while
			    // reading.
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 30000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpGet httpget = new HttpGet(url);
				
				// Adds the Basic Authorization header up front from fixed credentials instead of
				// waiting for a challenge.
				Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"), "UTF-8", false);
				httpget.addHeader(auth);

				HttpResponse response = httpclient.execute(httpget);
				String xml = EntityUtils.toString(response.getEntity());
				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));
					 
					int eventType = xpp.getEventType();
					String currentTag = null;
					
					HashMap<String, String> itemData = null;

					// For <cinemas><cinema>A_B</cinema><idimage>x</idimage></cinemas> this loop
					// builds {cinema=A_B, idimage=x}, and the map joins the list when the closing
					// cinemas tag arrives.
					while (eventType != XmlPullParser.END_DOCUMENT) {
			            String name = xpp.getName();
			    
			            if(eventType == XmlPullParser.START_TAG){
							currentTag = "";
							if (name.equals("cinemas")) {
			            		itemData = new HashMap<String, String>();
			            	}
			            } else if (eventType == XmlPullParser.END_TAG) {
			            	if (name.equals("cinemas")) {
			            		// A cinemas element with no child elements leaves its map empty,
			            		// and that map is dropped.
			            		if (!itemData.isEmpty()) {
			            			data.add(itemData);
			            		}
			            	} else if (name.equals("cinemaRegionList")) {
			            		// The list is returned only at the closing cinemaRegionList tag. A
			            		// document that ends without it, or any network or parse error,
			            		// falls through to return null.
			            		return data;
			            	} else if (itemData != null && name != null && currentTag != null) {
		            			// Stores the last text seen under the closing tag's name; the text
		            			// is reset at each start tag, so an empty element is stored empty.
		            			itemData.put(name, currentTag);
			            	}
			            } else if (eventType == XmlPullParser.TEXT) {
			            	currentTag = xpp.getText();
			            }

			            eventType = xpp.next();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> data) {
			// Only this first cast is wrapped, so a non-activity context skips the dismissal here
			// but still fails at the casts below.
			try {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
				});
			}catch (Exception ei) {}
			
			// A null result and an empty list are both reported as an error.
			if(data==null || data.size()==0) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetCinemasFromGroupError("");
						}
					}
				});
				return;
			}

			MyStateManager myState = ((DataManager)context.getApplicationContext()).getStateManager();
			
			// Every entry must hold both cinema and idimage, since both values are dereferenced.
			// Names that match the test go through normalizeUciCinemaName; the others only have
			// underscores turned into spaces, so Sala_Uno becomes Sala Uno.
			for (int i=0; i<data.size(); i++) {
				String idimage = data.get(i).get("idimage");
				String cinemaName = data.get(i).get("cinema");
				if (cinemaName.toLowerCase().contains("uci ") || idimage.equals("uci")) {
					String normalizedUciCinemaName = myState.normalizeUciCinemaName(data.get(i).get("cinema"));
					data.get(i).remove("cinema");
					data.get(i).put("cinema", normalizedUciCinemaName);
				} else {
					String clearedCinemaName = data.get(i).get("cinema").replace("_", " ");
					data.get(i).remove("cinema");
					data.get(i).put("cinema", clearedCinemaName);
				}
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Sorts the list in place, so the callback gets the same list object the task
					// built.
					Collections.sort(data, new CustomComparator());
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIGetCinemasFromGroupOk(data);
					}
				}
			});
		}
	}
	
	public class CustomComparator implements Comparator<HashMap<String, String>> {
	    @Override
	    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
	        // Ignores case, so a name starting with b sorts after one starting with A. Every entry
	        // needs a cinema value or this throws.
	        return lhs.get("cinema").compareToIgnoreCase(rhs.get("cinema"));
	    }
	}
}
