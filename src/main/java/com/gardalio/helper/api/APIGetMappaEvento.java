/*
 * Fetches the seat map of the currently selected event from a web service and hands the parsed
 * result to a callback. getFullData takes the cinema id from Constants or from the state manager's
 * current cinema, adds the current event code, builds the request address and starts an XMLParse
 * task. The task shows a blocking progress dialog and downloads and parses the XML off the main
 * thread. It then dismisses the dialog and calls onAPIGetMappaEventoOk or
 * onAPIGetMappaEventoError. The context passed in must be an AppCompatActivity, because the task
 * casts it to one to post its results.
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

public class APIGetMappaEvento {
	
	/**
	 * Used for the progress dialog, the loading string, the application-wide DataManager and the
	 * result callbacks.
	 */
	protected Context context;
	private APIGetMappaEventoCallback mFragmentCallback;
	/**
	 * Static, so every instance shares it; each getFullData call overwrites it before starting its
	 * task.
	 */
	private static String url = "";
	
	public APIGetMappaEvento(Context context, APIGetMappaEventoCallback callback) {
		this.context = context;
		this.mFragmentCallback = callback;
	}
	
	/**
	 * Both methods are called on the UI thread. In this class the error message passed is always
	 * an empty string.
	 */
	public interface APIGetMappaEventoCallback {
        void onAPIGetMappaEventoOk(HashMap<String, Object> map);
        void onAPIGetMappaEventoError(String error_message);
    }
	
	/**
	 * codeReservationType is appended as the reservation_type query value without encoding. The
	 * state manager must have a current event with an iCodEvento entry, and a current cinema with
	 * id_cinema unless Constants.SingleCinema is set.
	 */
	public void getFullData(String codeReservationType) {
		DataManager DBManager = (DataManager) context.getApplicationContext();
		MyStateManager Account = DBManager.getStateManager();  
		
		String id_cinema = "";
		if (Constants.SingleCinema)
			id_cinema = Constants.IdCinema;
		else
			id_cinema = Account.getCurCinema().get("id_cinema");
		
		url = "https://api.cinema-tickets.example/mobile/WSC_Iphone.asmx/_getMappaPerformanceIPH?idcinema=" + id_cinema + "&icodevento=" + Account.getCurEvento().get("iCodEvento") + "&reservation_type=" + codeReservationType;
		// With Constants.HaveTicketo set, the same parameters go to the _getMappaPerformanceIPHST
		// operation instead.
		if (Constants.HaveTicketo)
			url = "https://api.cinema-tickets.example/mobile/WSC_Iphone.asmx/_getMappaPerformanceIPHST?idcinema=" + id_cinema + "&icodevento=" + Account.getCurEvento().get("iCodEvento") + "&reservation_type=" + codeReservationType;
		if (Constants.DEBUG)
			Log.d("APIGetMappaEvento", url);
		
		// The URL is handed to the task, so a later call cannot change it.
		new XMLParse().execute(url);
	}
	
	/**
	 * An AsyncTask can execute only once, so getFullData creates a new task for each request. The
	 * result is a map with keys settori, other and values, or null on a network or parse failure.
	 */
	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog starts null for each new task, so this always creates and shows a fresh
			// non-cancelable dialog.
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
		protected HashMap<String, Object> doInBackground(String... args) {
			// The result map is filled only at the closing SalaEvento tag. settori collects one
			// map per sector, singolo holds flat values keyed by element name, and singolo_settore
			// is the sector being built.
			HashMap<String, Object> map = new HashMap<String, Object>();
			ArrayList<HashMap<String, Object>> settori = new ArrayList<HashMap<String,Object>>();
			ArrayList<HashMap<String, String>> prezzi = new ArrayList<HashMap<String,String>>();
			ArrayList<HashMap<String, String>> posti = new ArrayList<HashMap<String,String>>();
			ArrayList<String> regole_calendario = new ArrayList<String>();
			
			HashMap<String, Object> singolo_settore = new HashMap<String, Object>();
			HashMap<String, Object> singolo = new HashMap<String, Object>();
			try {
				HttpParams httpParameters = new BasicHttpParams();
		        // Both the connection and the socket read time out after 30 000 ms, that is 30
		        // seconds.
		        int timeoutConnection = 30 * 1000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        int timeoutSocket = 30 * 1000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet request = new HttpGet(args[0]);

				// Builds a Basic Authorization header in UTF-8; false selects Authorization rather
				// than Proxy-Authorization.
				Header bs = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false);
				request.addHeader(bs);
	
			    HttpResponse response = httpclient.execute(request);
			    // The whole response body is read into memory before parsing, and the client is
			    // shut down only after that read.
			    String xml = EntityUtils.toString(response.getEntity());
			    httpclient.getConnectionManager().shutdown();

			    try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
	 
					xpp.setInput(new StringReader(xml));
					int eventType = xpp.getEventType();
					String tmpNode;
					String tmpText = null;
					// contents of price_list_ticketo are skipped
					Boolean isTicketo = false;
					while (eventType != XmlPullParser.END_DOCUMENT) {
					    tmpNode = xpp.getName();
					    	
					    if(eventType == XmlPullParser.START_TAG) {
					    	// an element without text of its own gets an empty value
					    	tmpText = "";
					    	if(tmpNode.equals("price_list_ticketo"))
					    		isTicketo = true;
					    		
					    	if(!isTicketo) {
					    			
						    	// On the first settore that has attributes, whatever
						    	// singolo_settore gathered before any sector, such as min/max
						    	// bounds, is stored under singolo's values key. Afterwards that
						    	// key is non-null, so this step is skipped.
						    	if(tmpNode.equals("settore") && singolo_settore != null && singolo.get("values") == null && xpp.getAttributeCount() > 0) {
						    		singolo.put("values", singolo_settore);
						    		singolo_settore = new HashMap<String, Object>();
						    	}
						    	
						    	// Only a settore with attributes starts a new sector map. Its
						    	// attributes go in as a string map under attributes, and later
						    	// prices, seats and bounds attach to this map.
						    	if(tmpNode.equals("settore") && xpp.getAttributeCount() > 0) {
						    		singolo_settore = new HashMap<String, Object>();
						    		
						    		HashMap<String, String> attributi_settore = new HashMap<String, String>();
						    		for (int i = 0; i < xpp.getAttributeCount(); i++) {
										attributi_settore.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						    		}
						    		singolo_settore.put("attributes", attributi_settore);
						    	}
						    	else if(tmpNode.equals("prezzi")) {
						    		// Each prezzi element opens its own list. The prezzo elements
						    		// that follow fill it, and the list is attached to the current
						    		// sector at the prezzi end tag.
						    		prezzi = new ArrayList<HashMap<String,String>>();
						    	}
						    	else if(tmpNode.equals("prezzo")) {
						    		HashMap<String, String> prezzo = new HashMap<String, String>();
						    		for (int i = 0; i < xpp.getAttributeCount(); i++) {
						    			prezzo.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						    		}
						    		prezzi.add(prezzo);
						    	}
						    	else if(tmpNode.equals("posti")) {
						    		posti = new ArrayList<HashMap<String,String>>();
						    	}
						    	else if(tmpNode.equals("posto")) {
						    		HashMap<String, String> posto = new HashMap<String, String>();
						    		for (int i = 0; i < xpp.getAttributeCount(); i++) {
						    			posto.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
						    		}
						    		posti.add(posto);
						    	}
						    	else if(tmpNode.equals("skin_filmtype")) {
						    		// skin_filmtype and regole_calendario reuse one variable, but
						    		// each opens a fresh list, so the two keys stored in singolo
						    		// never share a list.
						    		regole_calendario = new ArrayList<String>();
						    	}
						    	else if(tmpNode.equals("regole_calendario")) {
						    		regole_calendario = new ArrayList<String>();
						    	}
					    	}
				    	}
					    else if(eventType == XmlPullParser.END_TAG && !isTicketo && tmpText != null) {
					    	if(tmpNode.equals("min_colonna") || tmpNode.equals("max_colonna") || tmpNode.equals("min_fila") || tmpNode.equals("max_fila")) {
					    		singolo_settore.put(tmpNode, tmpText);
					    	}
					    	else if(tmpNode.equals("settore")) {
					    		// A sector joins settori only when it closes, after its prices,
					    		// seats and bounds have been attached.
					    		settori.add(singolo_settore);
					    	}
					    	else if(tmpNode.equals("prezzi")) {
					    		singolo_settore.put("prezzi", prezzi);
					    	}
					    	else if(tmpNode.equals("posti")) {
					    		singolo_settore.put("posti", posti);
					    	}
					    	else if(tmpNode.equals("SalaEvento")) { 
					    		// A response without a closing SalaEvento leaves this map empty
					    		// but non-null, and onPostExecute still reports it as success.
					    		// values is also exposed at the top level for direct access.
					    		map.put("settori", settori);
					    		map.put("other", singolo);
					    		map.put("values", singolo.get("values"));
					    	}
					    	else if(tmpNode.equals("skin_filmtype")) {
					    		singolo.put("skin_filmtype", regole_calendario);
					    	}
					    	else if(tmpNode.equals("codice_proprieta")) {
					    		// codice_proprieta texts collect in the list opened by
					    		// skin_filmtype; sub_regole_calendario texts collect in the list
					    		// opened by regole_calendario.
					    		regole_calendario.add(tmpText);
					    	}
					    	else if(tmpNode.equals("regole_calendario")) {
					    		singolo.put("regole_calendario", regole_calendario);
					    	}
					    	else if(tmpNode.equals("sub_regole_calendario")) {
					    		regole_calendario.add(tmpText);
					    	}
					    	else if(!tmpNode.equals("skin_subfilmtype") && !tmpNode.equals("isSkin")) {
					    		if (tmpText != null && tmpNode != null) {			    		
						    		singolo.put(tmpNode, tmpText);
						    	}
					    	}
					    }
					    else if(eventType == XmlPullParser.TEXT) {
					       tmpText = xpp.getText();
					    }
					    else if(eventType == XmlPullParser.END_TAG && isTicketo) {
					    	if(tmpNode.equals("price_list_ticketo"))
					    		isTicketo = false;
					    }
					    	
					    eventType = xpp.next();
					}
					return map;
				} 
				catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final HashMap<String, Object> map) {
			try {
			((AppCompatActivity)context).runOnUiThread(new Runnable() {
				  public void run() {
					  if (pDialog != null && pDialog.isShowing()) {
		                  pDialog.dismiss();
		               	}
				  }
			});
			} catch(Exception e) {}
			
			// Only null counts as failure here; an empty map still goes to onAPIGetMappaEventoOk.
			if (map == null) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
							  mFragmentCallback.onAPIGetMappaEventoError("");
						  }
					  }
				});
			} else {
				if (Constants.DEBUG)
					Log.d("APIGetMappaEvento", map.toString());
					
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
						      mFragmentCallback.onAPIGetMappaEventoOk(map);
						  }
					  }
				});
			}
		}
	}
}
