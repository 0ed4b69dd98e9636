/*
 * Asks a payment service for a new order identifier for the current cinema and passes it to a
 * callback as a string. getIdOrdine builds the request address into the shared static url and
 * starts an XMLParse task. The task shows a blocking progress dialog, sends a plain GET with no
 * Authorization header and reads the text of the first string element in the response.
 * onPostExecute dismisses the dialog, logs any result and calls onAPIGetIdOrdineOk, or calls
 * onAPIGetIdOrdineError with an empty message when no text was found.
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

public class APIGetIdOrdine {
	
	/**
	 * Static and shared by every instance; the task reads whatever value was stored last.
	 */
	private static String url = "";
	protected Context context;
	private APIGetIdOrdineCallback mFragmentCallback;
	
	//OBSERVER PATTERN
	public interface APIGetIdOrdineCallback {
		void onAPIGetIdOrdineOk(String data);
		void onAPIGetIdOrdineError(String message);
	}

	public APIGetIdOrdine(Context ctx, APIGetIdOrdineCallback callback) {
		this.context = ctx;
		mFragmentCallback = callback;
	}

	public void getIdOrdine() {
		MyStateManager myState = ((DataManager)context.getApplicationContext()).getStateManager();
		
		// Uses the built-in id in a single-cinema build; otherwise it uses the id_cinema value of
		// the state manager's current cinema, which must be set first.
		String idCinema = Constants.IdCinema;
		if (Constants.SingleCinema) {
		} else {
			idCinema = myState.getCurCinema().get("id_cinema");
		}
		
		// Goes to a different host from the other API calls, and this request carries no
		// credentials.
		url = "https://checkout.tickets.example/iphone/WSC_Payment_SSB.asmx/getIdOrdine?idcinema=" + idCinema;
		
		if (Constants.DEBUG)
			Log.d("APIGetIdOrdine", url);
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, String> {
	    private ProgressDialog pDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (pDialog == null || !pDialog.isShowing()) {
	        	pDialog = new ProgressDialog(context);
		        // Shows the Sending text instead of Loading, with the same blocking,
		        // non-cancelable dialog.
		        pDialog.setMessage(context.getString(R.string.Sending));
		        pDialog.setIndeterminate(true);
		        pDialog.setCancelable(false);
		        pDialog.show();
	        }
	    }
	    
		@Override
		protected String doInBackground(String... arg0) {
			// Stays null unless the parse returns early, so any failure leads to the error
			// callback.
			String data = null;
			try
			{
			    HttpParams httpParams = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 30000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpGet httpget = new HttpGet(url);

				HttpResponse response = httpclient.execute(httpget);
				String xml = EntityUtils.toString(response.getEntity());
				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));
					 
					int eventType = xpp.getEventType();
					String currentTag = null;

					// For <string>123</string> the loop returns 123 at the closing tag. The
					// start-tag branch does nothing, so currentTag is never cleared, and an empty
					// string element returns whatever text came before it, or null if there was
					// none.
					while (eventType != XmlPullParser.END_DOCUMENT) {
			            String name = xpp.getName();
			    
			            if(eventType == XmlPullParser.START_TAG){
			            } else if (eventType == XmlPullParser.END_TAG) {
			            	if (name.equals("string")) {
			            		return currentTag;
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
		 
			return data;
		}

		@Override
		protected void onPostExecute(final String result) {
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

			// The result is logged whenever it is non-null, whatever the value of Constants.DEBUG.
			if (result != null)
				Log.d("APIGetIdOrdine", result);
			
			// A null result and an empty string both go to the error callback.
			if(result==null || result.equals("")) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetIdOrdineError("");
						}
					}
				});
				return;
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIGetIdOrdineOk(result);
					}
				}
			});
		}
	}
}
