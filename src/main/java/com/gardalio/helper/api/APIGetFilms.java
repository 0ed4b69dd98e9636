/*
 * Fetches the film list for the current cinema and delivers it to a callback, sorted by a
 * cleaned-up title. getFullData picks the cinema id, builds the query address into the shared
 * static url and starts an XMLParse task. The task shows a blocking progress dialog, downloads XML
 * with basic authentication, turns every Films element into a map of child tag to text and adds a
 * TitoloFilm2 key from MyStateManager.fixFilmName. onPostExecute dismisses the dialog, then calls
 * onAPIGetFilmsError with an empty message when the result is null, or sorts the list and calls
 * onAPIGetFilmsOk.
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

public class APIGetFilms {
	
	/**
	 * Static and shared by every instance; doInBackground reads the value set last.
	 */
	private static String url = "";
	protected Context context;
	private APIGetFilmsCallback mFragmentCallback;
	
	//OBSERVER PATTERN
	public interface APIGetFilmsCallback {
		/**
		 * The list arrives sorted by TitoloFilm2 and may be empty.
		 */
		void onAPIGetFilmsOk(ArrayList<HashMap<String, String>> data);
		void onAPIGetFilmsError(String message);
	}

	public APIGetFilms(Context ctx, APIGetFilmsCallback callback) {
		this.context = ctx;
		mFragmentCallback = callback;
	}

	public void getFullData() {
		
		MyStateManager myState = ((DataManager)context.getApplicationContext()).getStateManager();
		
		// A single-cinema build uses the built-in id. Otherwise it uses the id_cinema value of the
		// cinema chosen in the state manager, which must be set before this call.
		String idCinema = Constants.IdCinema;
		if (Constants.SingleCinema) {
		} else {
			idCinema = myState.getCurCinema().get("id_cinema");
		}
		
		// The build's cinema id is never "8888", so the _getFilmsFG address is always chosen.
		if (!"8888".equals(Constants.IdCinema)) {
			// idCinema is appended without URL encoding, so it must already be safe to put in a
			// query string.
			url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx/_getFilmsFG?id_cinema=" + idCinema;
		} else {
			url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx/_getFilms?id_cinema=" + idCinema;
		}
		
		if (Constants.DEBUG)
			Log.d("APIGetFilms", url);
		// Returns at once; the callback fires later on the UI thread.
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
	    private ProgressDialog pDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Each call makes a new task, so pDialog starts null and a non-cancelable dialog is
	        // always shown until onPostExecute.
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
			    // Both timeouts are 30 000 ms, one to connect and one for reading.
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 30000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpGet httpget = new HttpGet(url);
				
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

					// <Films><TitoloFilm>T</TitoloFilm></Films> becomes {TitoloFilm=T,
					// TitoloFilm2=fixFilmName(T)} and is added when its closing Films tag is
					// reached.
					while (eventType != XmlPullParser.END_DOCUMENT) {
			            String name = xpp.getName();
			    
			            if(eventType == XmlPullParser.START_TAG){
							currentTag = "";
							if (name.equals("Films")) {
			            		itemData = new HashMap<String, String>();
			            	}
			            } else if (eventType == XmlPullParser.END_TAG) {
			            	if (name.equals("Films")) {
			            		// Films elements with no children are dropped. TitoloFilm2 is
			            		// added only when a non-null title was read, so an entry without a
			            		// title lacks the key.
			            		if (!itemData.isEmpty()) {
			            			if (itemData.containsKey("TitoloFilm") && itemData.get("TitoloFilm")!=null) {
			            				itemData.put("TitoloFilm2", MyStateManager.fixFilmName(itemData.get("TitoloFilm")));
			            			}
			            			data.add(itemData);
			            		}
			            	} else if (name.equals("filmList")) {
			            		// Only a closing filmList tag returns the list. Without it the
			            		// method reaches return null and the caller sees an error, even if
			            		// films were parsed.
			            		return data;
			            	} else if (itemData != null && name != null && currentTag != null) {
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
			
			// An empty list is not treated as an error here; only null is.
			if(data==null) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetFilmsError("");
						}
					}
				});
				return;
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An entry without TitoloFilm2 sorts as an empty title.
					Collections.sort(data, new CustomComparator());
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIGetFilmsOk(data);
					}
				}
			});
		}
	}
	
	public class CustomComparator implements Comparator<HashMap<String, String>> {
	    @Override
	    public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
	        String l = lhs.get("TitoloFilm2"), r = rhs.get("TitoloFilm2");
	        // Case is ignored, so a title starting with b sorts after one starting with A.
	        return (l != null ? l : "").compareToIgnoreCase(r != null ? r : "");
	    }
	}
}
