/*
 * Fetches the schedule of the current film at the current cinema from a web service and returns it
 * as a list of string maps, one per film element. getFullData builds the request from Constants or
 * the state manager and starts an XMLParse task. The task shows a blocking progress dialog and
 * downloads and parses the XML off the main thread. onPostExecute dismisses the dialog and calls
 * onAPIGetProgrammazioneOk or onAPIGetProgrammazioneError. The context must be an
 * AppCompatActivity, because results are posted through a cast to one.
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

public class APIGetProgrammazione {
	
	protected Context context;
	private APIGetProgrammazioneCallback mFragmentCallback;
	/**
	 * Static and shared by all instances; each getFullData call overwrites it before its task
	 * starts.
	 */
	private static String url = "";
	
	public APIGetProgrammazione(Context context, APIGetProgrammazioneCallback callback) {
		this.context = context;
		this.mFragmentCallback = callback;
	}
	
	public interface APIGetProgrammazioneCallback {
        void onAPIGetProgrammazioneOk(ArrayList<HashMap<String, String>> map);
        void onAPIGetProgrammazioneError(String error_message);
    }
	
	/**
	 * The film code comes from the current film's iCodFilm entry. The cinema id comes from
	 * Constants when SingleCinema is set, and otherwise from the current cinema.
	 */
	public void getFullData() {
		DataManager DBManager = (DataManager) context.getApplicationContext();
		MyStateManager Account = DBManager.getStateManager(); 
		
		String id_cinema = "";
		if (Constants.SingleCinema)
			id_cinema = Constants.IdCinema;
		else
			id_cinema = Account.getCurCinema().get("id_cinema");
		
		url = "https://api.cinema-tickets.example/mobile/WSC_Iphone.asmx/_getProgrammazione?id_cinema=" + id_cinema + "&id_film=" + Account.getCurFilm().get("iCodFilm");
		
		if (Constants.DEBUG)
			Log.d("APIGetProgrammazione", url);
		
		new XMLParse().execute(url);
	}
	
	/**
	 * An AsyncTask can execute only once, so each request gets its own task. pDialog starts null,
	 * so each task shows its own dialog.
	 */
	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pDialog != null && pDialog.isShowing()) {
            } else {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
			ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String,String>>();
			
			HttpParams httpParameters = new BasicHttpParams();
	        // The connection and socket read timeouts are both 30 000 ms.
	        int timeoutConnection = 30 * 1000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        int timeoutSocket = 30 * 1000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(args[0]);
			
			try {
				// Adds a Basic Authorization header encoded in UTF-8, not a proxy header.
				Header bs = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false);
				request.addHeader(bs);
			
			    HttpResponse response = httpclient.execute(request);
			    String xml = EntityUtils.toString(response.getEntity());
			    httpclient.getConnectionManager().shutdown();
			
			    try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
	 
					xpp.setInput(new StringReader(xml));
					int eventType = xpp.getEventType();
					// singolo is the film being built. It stays null until the first film start
					// tag, so text closing before that is dropped.
					HashMap<String, String> singolo = null;
					String tmpNode;
					String tmpText = null;
					
					while (eventType != XmlPullParser.END_DOCUMENT) {
					    tmpNode = xpp.getName();
					    
					    if(eventType == XmlPullParser.START_TAG) {
					    	tmpText = null;
					    	if(tmpNode.equals("film")) {
					    		singolo = new HashMap<String, String>();
					    	}
					    }
					    else if(eventType == XmlPullParser.END_TAG) {
					    	if(tmpNode.equals("film")) {
					    		// A film whose child elements carried no text is not added.
					    		if (!singolo.isEmpty())
					    			ret.add(singolo);
					    	}
					    	else if(tmpNode.equals("programmazioneList")) {
					    		// The list is returned only at the closing programmazioneList tag.
					    		// If the document ends without that tag, the loop exits and the
					    		// method returns null, so the caller sees an error.
					    		return ret;
					    	}
					    	else {
					    		// tmpText is cleared at each start tag, so an end tag without
					    		// its own text stores nothing. A repeated tag within one film
					    		// keeps its last value.
					    		if (singolo != null && tmpNode != null && tmpText != null) {			    		
						    		singolo.put(tmpNode, tmpText);
						    	}
					    	}
					    }
					    else if(eventType == XmlPullParser.TEXT) {
					       tmpText = xpp.getText();
					    }
					    	
					    eventType = xpp.next();
					}
				} 
				catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} 
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> map) {
			// This already runs on the UI thread, so runOnUiThread executes at once. A failed cast
			// while dismissing is swallowed, but the casts before the callbacks are not.
			try {
			((AppCompatActivity)context).runOnUiThread(new Runnable() {
				  public void run() {
					  if (pDialog != null && pDialog.isShowing()) {
		                  pDialog.dismiss();
		               	}
				  }
			});
			} catch(Exception e) {}
			
			// An empty list counts as failure, so a schedule with no films reaches
			// onAPIGetProgrammazioneError with an empty message.
			if (map == null || map.size() == 0) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
							  mFragmentCallback.onAPIGetProgrammazioneError("");
						  }
					  }
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
						      mFragmentCallback.onAPIGetProgrammazioneOk(map);
						  }
					  }
				});
			}
		}
	}
}
