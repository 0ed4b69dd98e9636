/*
 * Sends the current seat selection to the ticketing SOAP service as a purchase request and reports
 * the parsed reply through a callback. acquistaPosti reads the current seats, cinema and event
 * from the application's state manager and builds the SOAP envelope as a string, including a
 * hashed token. It then hands the envelope to XMLParse, an AsyncTask that shows a progress dialog,
 * posts the envelope and flattens the XML reply into a map. On the UI thread, the outcome goes to
 * onAPISetAcquistoPostiTktOk or onAPISetAcquistoPostiTktError depending on the reply's "esito"
 * value.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetAcquistoPostiTkt {
	
	protected Context context;
	/**
	 * Static, so every instance shares it: acquistaPosti sets it before starting the task, and
	 * doInBackground reads it.
	 */
	private static String url   = "";

	// Escapes a value for use as XML element content; null is passed through unchanged
	private static String escapeXml(Object value){
		return value == null ? null : TextUtils.htmlEncode(value.toString());
	}

	private APISetAcquistoPostiTktCallback mFragmentCallback;

	/**
	 * Results are delivered on the UI thread; the error message is empty when the reply has no
	 * DescrizioneErrore.
	 */
	public interface APISetAcquistoPostiTktCallback {		
		void onAPISetAcquistoPostiTktError(String msg);
		void onAPISetAcquistoPostiTktOk(HashMap<String, Object> data);
	}
	
	public APISetAcquistoPostiTkt(Context context, APISetAcquistoPostiTktCallback mFragmentCallback){
		this.context = context;
		this.mFragmentCallback = mFragmentCallback;
	}
	
	/**
	 * Returns as soon as the background task starts, so the caller learns the outcome only through
	 * the callback; the application context must be a DataManager.
	 */
	public void acquistaPosti(List<NameValuePair> param) {

		MyStateManager stateManager = ((DataManager)context.getApplicationContext()).getStateManager();
		
		url			= "https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx";
		if (Constants.DEBUG) {
			Log.d("APISetAcquistoPostiTkt", url);
		}
		
		
		String req = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        req += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        req += " <soap:Body>\n";
        req += "  <setAcquistoPostiIPHTrackIdTKT xmlns=\"http://ticketservice.example/\">\n";
        // Each parameter becomes a child element with its value XML-escaped. The "elencoPosti"
        // entry is skipped because the seats are sent as the listaPosti block instead.
        for(int i=0; i<param.size(); i++){
        	if(!param.get(i).getName().equals("elencoPosti")){
        		req += "   <"+param.get(i).getName()+">"+escapeXml(param.get(i).getValue())+"</"+param.get(i).getName()+">\n";
        	}
        }
    	// Collects one "id&" per seat that is included, for example "12&15&", for the token hash.
    	String tokenPosti = "";
        req += "   <listaPosti>\n";
        for(int i=0; i<stateManager.getCurPosti().size(); i++){
    		SeatMap seatMap	= stateManager.getCurPosti().get(i);
    		// A seat missing its sector "odp" or its "idposto" is left out of both the listaPosti
    		// block and the token.
    		if (seatMap.getSettore() != null && seatMap.getSettore().containsKey("odp") && 
    				seatMap.getPosto() != null && seatMap.getPosto().containsKey("idposto")) {
    			
    			tokenPosti += seatMap.getPosto().get("idposto")+"&";
    			
    			// The ticket id defaults to the seat's idbiglietto and is replaced by the ticketo
    			// PriceId when that is present.
    			String idbiglietto = seatMap.idbiglietto;
    			if(seatMap.getTicketo()!=null && seatMap.getTicketo().get("PriceId") != null){
					idbiglietto = seatMap.getTicketo().get("PriceId").toString();
				}
	    		req += "     <cPosto>\n";
	    		req += "      <idBiglietto>"+escapeXml(idbiglietto)+"</idBiglietto>\n";
	    		req += "      <settore>"+escapeXml(seatMap.getSettore().get("odp").toString())+"</settore>\n";
	    		req += "      <codicePosto>"+escapeXml(seatMap.getPosto().get("idposto"))+"</codicePosto>\n";
				// The coupon elements are added only when both CouponId and CustomerCharge are
				// present; if either is missing, neither element is sent.
				if(seatMap.getTicketo()!=null && seatMap.getTicketo().get("CouponId") != null && seatMap.getTicketo().get("CustomerCharge") != null){
					req += "      <codice_ticketo>"+escapeXml(seatMap.getTicketo().get("CouponId").toString())+"</codice_ticketo>\n";
					req += "      <pagaCliente>"+escapeXml(seatMap.getTicketo().get("CustomerCharge").toString())+"</pagaCliente>\n";
				}
	    		req += "     </cPosto>\n";
    		}
    	}
        req += "   </listaPosti>\n";
        
        
        // token: hash of cinema id, event code, seat ids and a shared salt
        String token = "";
        // The hash input is "cinema&event&seats...salt", for example "7&301&12&15&" followed by
        // the salt. Any failure here, such as a missing id, is swallowed and leaves token empty, so
        // an empty token is sent.
        try{
        	token = stateManager.getCurCinema().get("id_cinema") +"&"+
    				stateManager.getCurEvento().get("iCodEvento") +"&"+
    				tokenPosti+"YOUR_TOKEN_SALT";
    		token = stateManager.computeHash(token);
        }catch(Exception e){}
        req += "   <token>"+token+"</token>\n";
        // The fixed tokenId 1 matches the value the card reservation request sends with its token
        // built the same way.
        req += "   <tokenId>1</tokenId>\n";
        req += "  </setAcquistoPostiIPHTrackIdTKT>\n";
        req += " </soap:Body>\n";
        req += "</soap:Envelope>\n";
		
		// The envelope is passed through the constructor rather than execute(), so doInBackground
		// ignores its args.
		new XMLParse(req).execute();
		
	}
	
	/**
	 * Fetches and parses the reply off the UI thread, then dispatches the result back on the UI
	 * thread.
	 */
	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
		
		private ProgressDialog pDialog;
		private String soapMessage;
		
		public XMLParse(String soapMessage) {
			this.soapMessage = soapMessage;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new task instance starts with pDialog null, so a dialog is shown each time a
			// request starts.
			if(pDialog==null || !pDialog.isShowing()){
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... args) {
			
			HashMap<String, Object> retData 	= new HashMap<String, Object>();			
			
			// The lista map collects one map per cVend element inside iListVendite, and ricevuta
			// is the cVend map currently being filled.
			List<HashMap<String, Object>> lista = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> ricevuta 	= new HashMap<String, Object>();
			try {

				HttpParams connection_params = new BasicHttpParams();
			    // Connect and read timeouts are both 30 seconds; when either one expires, an
			    // IOException is thrown and the result becomes null.
			    HttpConnectionParams.setConnectionTimeout(connection_params, 30000);
			    HttpConnectionParams.setSoTimeout(connection_params, 30000);								
				DefaultHttpClient httpClient = new DefaultHttpClient(connection_params);										
				HttpPost httpPost 			= new HttpPost(url);
				Credentials cred = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
				// The Basic authorization header is added preemptively instead of waiting for a
				// server challenge.
				Header authorizationHeader = BasicScheme.authenticate(cred, "UTF-8", false);
				httpPost.addHeader(authorizationHeader);				
				StringEntity stringEntity = new StringEntity(soapMessage, "UTF-8");                     
				httpPost.setEntity(stringEntity);
				// The SOAPAction names the same operation as the body's
				// setAcquistoPostiIPHTrackIdTKT element.
				httpPost.addHeader("SOAPAction", "http://ticketservice.example/setAcquistoPostiIPHTrackIdTKT");
				httpPost.addHeader("Content-Type", "text/xml");
				HttpResponse httpResponse	= httpClient.execute(httpPost);
				String strResponse 			= EntityUtils.toString(httpResponse.getEntity());
				
				try {
			         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			         XmlPullParser xpp = factory.newPullParser();
			         xpp.setInput( new StringReader ( strResponse ) );
			         int eventType = xpp.getEventType();
			         String itemName = null;
			         // This flag is true between the start and end of iListVendite, so field tags
			         // there go into the current receipt instead of the top-level map.
			         Boolean isListaVendite = false;
			         while(eventType != XmlPullParser.END_DOCUMENT) {
			            String tagname 	= xpp.getName();
			            switch(eventType) {
				            case XmlPullParser.START_TAG:
			            		// Resetting the text at each start tag means an empty element such
			            		// as <x/> is stored as "" rather than keeping the previous
			            		// element's text.
			            		itemName="";
				            	if( tagname.equals("iListVendite") ){
				            		isListaVendite = true;
				            	}else if( tagname.equals("cVend") ){
									ricevuta = new HashMap<String, Object>();
				            	}
				            	break;
				            case XmlPullParser.TEXT:
			                   itemName = xpp.getText();
				               break;
				            case XmlPullParser.END_TAG:
				               if(tagname.equals("iListVendite")){
				            	   isListaVendite = false;
				            	   // The whole receipt list is stored under the key
				            	   // "iListVendite".
				            	   retData.put(tagname, lista);
				               }else{
				            	   if(tagname.equals("cVend")){
				            		   lista.add(ricevuta);
				            	   }else if(isListaVendite){
				            		   ricevuta.put(tagname, itemName);
				            	   }else{			            		 
				            		   // Any other end tag becomes a top-level entry, and a later
				            		   // tag with the same name overwrites an earlier one;
				            		   // onPostExecute reads esito and DescrizioneErrore from
				            		   // here.
				            		   if(tagname!=null && itemName!=null){
				            			   retData.put(tagname, itemName);
				            		   }
				            	   }
				               }
				               break;
			            }
			         eventType = xpp.next();
			         }
			    } catch (Throwable t) {
					t.printStackTrace();
				}
				return retData;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is null only for encoding or network failures, and onPostExecute reports
			// that case as an error with an empty message.
			return null;
		}
		 
		protected void onPostExecute(final HashMap<String, Object> retData) {
			try{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if(pDialog!=null && pDialog.isShowing()){
							pDialog.dismiss();
						}
					}
				});
			}catch(Exception e){}
			
			if (Constants.DEBUG) {
				if(retData != null){
					Log.d("SetAcquistoPostiTkt", retData.toString());
				}
			}
			// Only the exact string "true" counts as success; a missing esito, any other value, or
			// a null map goes to the error branch.
			if((retData != null) && (retData.get("esito") != null) && (retData.get("esito").equals("true"))) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetAcquistoPostiTktOk(retData);
						}
					}
				});

			}else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							// The server's DescrizioneErrore text is forwarded when present;
							// otherwise the error message is "".
							if((retData != null) && (retData.get("DescrizioneErrore") != null)){
								mFragmentCallback.onAPISetAcquistoPostiTktError(retData.get("DescrizioneErrore").toString());
							}else{
								mFragmentCallback.onAPISetAcquistoPostiTktError("");
							}
						}
					}
				});

			}
			
		}
	}
}
