/*
 * Reserves the current seats by paying with a card number and PIN, and returns the service's
 * result fields through a callback. getFullData builds an elencoPosti string of seat ids with
 * their ticket ids, together with a token hashed from the cinema, event and seat ids. It then
 * posts these, with terminal type, user and track id, as form fields through the XMLParse
 * AsyncTask. The task collects the child elements of the reply's <results> element into a map, and
 * a non-empty map is reported as success.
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
import java.util.HashMap;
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

public class APISetCardReservation {
	
	protected Context context;
	/**
	 * Static and shared by all instances; getFullData sets it before the task reads it.
	 */
	private static String url   = "";
	private APISetCardReservationCallback mFragmentCallback;

	public interface APISetCardReservationCallback {		
		void onAPISetCardReservationError(String msg);
		/**
		 * The success map holds one entry per element inside <results>, keyed by tag name.
		 */
		void onAPISetCardReservationOk(HashMap<String, String> data);
	}
	
	public APISetCardReservation(Context context, APISetCardReservationCallback mFragmentCallback){
		this.context = context;
		this.mFragmentCallback = mFragmentCallback;
	}
	
	/**
	 * The card number and PIN are sent as the sCardNumber and sPin fields; the result comes back
	 * only through the callback.
	 */
	public void getFullData(String codiceCarta, String codicePin) {

		MyStateManager stateManager = ((DataManager)context.getApplicationContext()).getStateManager();
		
		url			= "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/_setCardReservationTrackId";
		
		
		String sPosti = "";
		String tokenPosti = "";
		for(int i=0; i<stateManager.getCurPosti().size(); i++){
    		SeatMap seatMap	= stateManager.getCurPosti().get(i);
    		// Each seat adds "id[ticket];", so seat 12 with ticket 3 and seat 15 with ticket 4
    		// give "12[3];15[4];".
    		sPosti += seatMap.getPosto().get("idposto")+"["+seatMap.idbiglietto+"];";
    		
    		// Every seat is included here without the field checks the purchase request applies,
    		// for example "12&15&".
    		tokenPosti += seatMap.getPosto().get("idposto")+"&";
		}
		// The trailing ';' is removed by cutting off the last character, which requires at least
		// one current seat; "12[3];15[4];" becomes "12[3];15[4]".
		sPosti = sPosti.substring(0, sPosti.length()-1);
		
        // token: hash of cinema id, event code, seat ids and a shared salt
        String token = "";
        // The input is "cinema&event&seats" plus the salt, the same formula as the purchase
        // request, and any failure leaves the token empty.
        try{
        	token = stateManager.getCurCinema().get("id_cinema") +"&"+
    				stateManager.getCurEvento().get("iCodEvento") +"&"+
    				tokenPosti+"YOUR_TOKEN_SALT";
    		token = stateManager.computeHash(token);
        }catch(Exception e){}
        
		List <NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
		param.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
		param.add(new BasicNameValuePair("termType", "ANDROID"));
		// The udid field carries the state manager's username.
		param.add(new BasicNameValuePair("udid", stateManager.getUsername()));
		param.add(new BasicNameValuePair("sCardNumber", codiceCarta));
		param.add(new BasicNameValuePair("sPin", codicePin));
		param.add(new BasicNameValuePair("elencoPosti", sPosti));
		param.add(new BasicNameValuePair("trackid", Constants.TrackId));
		param.add(new BasicNameValuePair("token", token));
		param.add(new BasicNameValuePair("tokenId", "1"));
		
		if (Constants.DEBUG) {
			Log.d("APISetCardReservation", url);
		}
		new XMLParse(param).execute();
		
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
		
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
		protected HashMap<String, String> doInBackground(String... args) {
			
			// The map stays null until <results> opens, so elements before it are not recorded.
			HashMap<String, String> retData 	= null;			
			
			try {

				HttpParams connection_params = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(connection_params, 30000);
			    HttpConnectionParams.setSoTimeout(connection_params, 30000);								
				DefaultHttpClient httpClient = new DefaultHttpClient(connection_params);										
				HttpPost httpPost 			= new HttpPost(url);
				Credentials cred = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
				Header authorizationHeader = BasicScheme.authenticate(cred, "UTF-8", false);
				httpPost.addHeader(authorizationHeader);				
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
				            	// Resetting the text here makes an empty element store "" rather
				            	// than the text of the element before it.
				            	itemName = "";
				            	if( tagname.equals("results") ){
				            		retData = new HashMap<String, String>();
				            	}
				            	break;
				            case XmlPullParser.TEXT:
			                   itemName = xpp.getText();
				               break;
				            case XmlPullParser.END_TAG:
				            	if( tagname.equals("results") ){
					            	// The parse returns at </results>, and anything after that
					            	// element is never read.
					            	return retData;
					            }else{
					               // Each closing tag inside results is stored with its text, and
					               // a repeated tag name keeps only its last value.
					               if(retData!=null && tagname!=null && itemName!=null){
					            	   retData.put(tagname, itemName);
					               }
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
			// This null is returned when </results> never appears, when parsing fails, and on
			// network failures.
			return null;
		}
		 
		protected void onPostExecute(final HashMap<String, String> retData) {
			try{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if(pDialog!=null && pDialog.isShowing()){
							pDialog.dismiss();
						}
					}
				});
			}catch(Exception e){}
			
			// An empty <results> element counts as failure, as does a null map; both lead to the
			// error callback with an empty message.
			if((retData != null) && (retData.size() != 0)) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetCardReservationOk(retData);
						}
					}
				});

			}else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetCardReservationError("");
						}
					}
				});

			}
			
		}
	}
}
