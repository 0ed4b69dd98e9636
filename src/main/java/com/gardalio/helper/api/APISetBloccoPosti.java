/*
 * Asks the ticketing service to hold the currently selected seats for a session and reports
 * success or failure through a callback. bloccoPosti joins the current seat ids with ';' and puts
 * them, the cinema, event and session id into form fields. It then starts XMLParse, which shows a
 * progress dialog, posts the form and returns the text of the first <short> element in the reply.
 * A reply of "0" is reported as success, and anything else, including a failed request, as an
 * error with an empty message.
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
import com.gardalio.helper.SeatMap;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetBloccoPosti {
	
	protected Context context;
	/**
	 * Static and shared by all instances; bloccoPosti sets it before the task reads it in
	 * doInBackground.
	 */
	private static String url   = "";
	private APISetBloccoPostiCallback mFragmentCallback;

	public interface APISetBloccoPostiCallback {		
		void onAPISetBloccoPostiError(String msg);
		/**
		 * The success callback receives the reply code, which is always "0" there; the error
		 * callback always receives "".
		 */
		void onAPISetBloccoPostiOk(String msg);
	}
	
	public APISetBloccoPosti(Context context, APISetBloccoPostiCallback mFragmentCallback){
		this.context = context;
		this.mFragmentCallback = mFragmentCallback;
	}
	
	/**
	 * The ticketoSessionId is sent unchanged as the sSessionId form field.
	 */
	public void bloccoPosti(String ticketoSessionId) {

		MyStateManager stateManager = ((DataManager)context.getApplicationContext()).getStateManager();
		
		url			= "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/setBloccoPostiIPH";
		if (Constants.DEBUG) {
			Log.d("APISetBloccoPosti", url);
		}
		
		String retTicketo = "";
		for(int i=0; i<stateManager.getCurPosti().size(); i++){
    		SeatMap seatMap	= stateManager.getCurPosti().get(i);
    		// Unlike the purchase request, this includes every current seat without checking its
    		// sector or posto fields.
    		retTicketo += seatMap.getPosto().get("idposto")+";";
    	}
		// This drops the trailing ';', so seats 12 and 15 become "12;15". With no seats in the
		// list, it stays empty.
		if (retTicketo.length() > 0) retTicketo = retTicketo.substring(0, retTicketo.length()-1);
		
		// Sends four form fields: idcinema, iCodEvento, sSessionId and the ';'-joined listaPosti.
		List <NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
		param.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
		param.add(new BasicNameValuePair("sSessionId", ticketoSessionId));
		param.add(new BasicNameValuePair("listaPosti", retTicketo));
		
		new XMLParse(param).execute();
		
	}

	/**
	 * The task returns the reply code string, or null when no code could be read.
	 */
	private class XMLParse extends AsyncTask<String, String, String> {
		
		private ProgressDialog pDialog;
		private List<NameValuePair> param;
		
		public XMLParse(List<NameValuePair> param) {
			this.param = param;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pDialog==null || !pDialog.isShowing()){
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... args) {
			
			String retData 		= null;
			try {

				HttpParams connection_params = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(connection_params, 30000);
			    HttpConnectionParams.setSoTimeout(connection_params, 30000);								
				DefaultHttpClient httpClient = new DefaultHttpClient(connection_params);										
				HttpPost httpPost 			= new HttpPost(url);
				Credentials cred = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
				Header authorizationHeader = BasicScheme.authenticate(cred, "UTF-8", false);
				httpPost.addHeader(authorizationHeader);				
				// Calling execute() with no arguments passes an empty array, not null, so the form
				// body is always attached.
				if (args != null) {
					httpPost.setEntity(new UrlEncodedFormEntity(param));
				}
				HttpResponse httpResponse	= httpClient.execute(httpPost);
				String strResponse 			= EntityUtils.toString(httpResponse.getEntity());
				
				try {
			         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			         XmlPullParser xpp = factory.newPullParser();
			         xpp.setInput( new StringReader ( strResponse ) );
			         int eventType = xpp.getEventType();
			         String itemName = null;
			         while(eventType != XmlPullParser.END_DOCUMENT) {
			            String tagname 	= xpp.getName();
			            switch(eventType) {
				            case XmlPullParser.START_TAG:
				            	// Start tags carry nothing needed here; only text and the closing
				            	// <short> tag matter.
				            	break;
				            case XmlPullParser.TEXT:
			                   itemName = xpp.getText();
				               break;
				            case XmlPullParser.END_TAG:
				               // The parse stops at the first </short>, returning the last text
				               // seen, so <short>0</short> gives "0" and later elements are never
				               // read.
				               if(tagname.equals("short")){
				            	   retData = itemName;
				            	   return retData;
				               }
				               break;
			            }
			         eventType = xpp.next();
			         }
			    } catch (Throwable t) {
					t.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This null is returned when the reply has no <short> element, when parsing fails and
			// when the network fails.
			return null;
		}
		 		 
		protected void onPostExecute(final String retData) {
			try{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if(pDialog!=null && pDialog.isShowing()){
							pDialog.dismiss();
						}
					}
				});
			}catch(Exception e){}
			
			if(retData != null){
				// This line logs regardless of Constants.DEBUG, unlike the URL log.
				Log.d("APISetBloccoPosti", retData);
			}
			// Only "0" is success; any other code, for example "3", leads to the error callback
			// without passing the code on.
			if((retData != null) && retData.equals("0")) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetBloccoPostiOk(retData);
						}
					}
				});

			}else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetBloccoPostiError("");
						}
					}
				});

			}
			
		}
	}
}
