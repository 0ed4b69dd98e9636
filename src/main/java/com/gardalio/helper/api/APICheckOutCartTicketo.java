/*
 * Sends a cart checkout request to a SOAP ticketing service and reports the outcome to a caller
 * through a callback. getTicketo reads the current cinema, event, film, selected seats and coupon
 * from the app's state manager, builds the XML envelope as a string and starts an XMLParse task.
 * That task posts the envelope with a basic-auth header, turns the XML reply into nested maps and
 * delivers them on the UI thread. The context passed in must be an AppCompatActivity whose
 * application context is a DataManager, because both casts happen without a check.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APICheckOutCartTicketo {
	
	/**
	 * Used for the progress dialog, for string resources, to reach the DataManager in getTicketo,
	 * and as the Activity whose UI thread runs the callbacks.
	 */
	protected Context context;
	/**
	 * May be null; each delivery checks it first, so a null callback makes the reply go nowhere.
	 */
	private APICheckOutCartTicketoCallback mFragmentCallback;
	/**
	 * Ok receives the whole parsed reply map; Error receives either the server's DescrizioneErrore
	 * text or the generic ServerError resource.
	 */
	public interface APICheckOutCartTicketoCallback {
		public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> $result);
		public void onAPICheckOutCartTicketoError(final String $message);
	}
	public APICheckOutCartTicketo(Context $c, APICheckOutCartTicketoCallback $fc){
		context = $c;
		mFragmentCallback = $fc;
	}
	
	/**
	 * Shared static value: getTicketo sets it before it starts the task, and
	 * XMLParse.doInBackground reads it as the POST target.
	 */
	private static String url= "";

	// Escapes a value for use as XML element content; null is passed through unchanged
	private static String escapeXml(String $value){
		return $value == null ? null : TextUtils.htmlEncode($value);
	}

	/**
	 * Returns at once after starting the background task; the result arrives only through the
	 * callback. Any field whose source is missing stays an empty string and is still sent.
	 */
	public void getTicketo(String $couponId){
		
		DataManager dataManager = (DataManager)context.getApplicationContext();
		MyStateManager SM = dataManager.getStateManager();
		
		url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx";
		if(Constants.DEBUG)Log.d("APICheckOutCartTicketo",url);

		String IdCinema = "";
		String IdEvento = "";
		String idPacchetto = "";
		String LocalId = "";
		List sSkinFilmTipo = new ArrayList();
		String dataOra = "";
		// Every header field stays empty unless the map's "other" section has all three keys,
		// including skin_idfilm, which is never read below.
		if(SM.getCurMap()!=null && SM.getCurMap().containsKey("other") && ((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("ticketo_idcinema") && ((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("skin_idfilm") && ((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("skin_filmtype")){
			if(SM.getCurCinema()!=null && SM.getCurCinema().get("id_cinema")!=null){
				IdCinema = SM.getCurCinema().get("id_cinema");
			}

			if(SM.getCurMap()!=null && SM.getCurMap().get("other")!=null && ((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("idevento")){
				IdEvento = ((HashMap<String, Object>) SM.getCurMap().get("other")).get("idevento").toString();
			}

			if(SM.getCurFilm()!=null && SM.getCurFilm().get("iCodFilm")!=null){
				idPacchetto = SM.getCurFilm().get("iCodFilm").toString();
			}

			// LocalId comes from the ticketo-specific cinema id, while IdCinema above comes from
			// the current cinema record.
			if(((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("ticketo_idcinema")){
				LocalId = ((HashMap<String, Object>) SM.getCurMap().get("other")).get("ticketo_idcinema").toString();
			}

			// Read here but not used when building the envelope below.
			if(((HashMap<String, Object>) SM.getCurMap().get("other")).containsKey("skin_filmtype")){
				sSkinFilmTipo = (List) ((HashMap<String, Object>) SM.getCurMap().get("other")).get("skin_filmtype");
			}

			// Converts the event's day/month/year date into year-month-day, then appends "T", the
			// start time and ":00" seconds to form a dateTime value.
			SimpleDateFormat bdf = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd");
			if(SM.getCurEvento()!=null && SM.getCurEvento().containsKey("sDataSolare") && SM.getCurEvento().containsKey("sOraInizio")){
				// If parsing fails, dataOra stays empty and the request is still sent.
				try {
					dataOra = adf.format(bdf.parse(SM.getCurEvento().get("sDataSolare").toString()))+"T"+SM.getCurEvento().get("sOraInizio")+":00";//EG 2018-10-09T20:30:00
				} catch (ParseException e) {
					Log.d("EXception",e.getMessage());
				}
			}
		}

		String soapMessage="";
		soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		soapMessage += " <soap:Body>\n";
		soapMessage += "  <_checkOutCartTicketo xmlns=\"http://ticketing.example/\">\n";
		soapMessage += "   <idcinema>" + IdCinema + "</idcinema>\n";
		soapMessage += "   <cartTicketo>\n";
		soapMessage += "    <LocalId>" + LocalId + "</LocalId>\n";
		soapMessage += "    <PerformanceId>" + IdEvento + "</PerformanceId>\n";
		soapMessage += "    <idPacchetto>" + idPacchetto + "</idPacchetto>\n";
		soapMessage += "    <dataOra>" + dataOra + "</dataOra>\n";
		// escapeXml is applied to the coupon id and the card username in this envelope.
		soapMessage += "    <CouponId>" + escapeXml($couponId) + "</CouponId>\n";
		soapMessage += "    <BagItems>\n";

		// Only seats whose sector has "odp" and whose seat has "idposto" become BagItem elements;
		// other seats are skipped. With no seats, an empty BagItems element is sent.
		for(int p=0;p<SM.getCurPosti().size();p++){
			SeatMap seatData = SM.getCurPosti().get(p);
			if(seatData.getSettore()!=null && seatData.getSettore().containsKey("odp") && seatData.getPosto()!=null && seatData.getPosto().containsKey("idposto")){
				soapMessage += "     <BagItem>\n";
				soapMessage += "      <PriceId>" + seatData.idbiglietto + "</PriceId>\n";
				soapMessage += "      <SectorId>" + seatData.getSettore().get("odp").toString() + "</SectorId>\n";
				soapMessage += "      <SeatId>" + seatData.getPosto().get("idposto") + "</SeatId>\n";
				// SkinCredentials is added only when the seat's rate carries a non-empty
				// card_username.
				if(seatData.getTariffa().get("card_username")!=null && !seatData.getTariffa().get("card_username").equals("")){
					soapMessage += "      <SkinCredentials>" + escapeXml(seatData.getTariffa().get("card_username")) + "</SkinCredentials>\n";
				}
				soapMessage += "     </BagItem>\n";
			}
		}

		soapMessage += "    </BagItems>\n";
		soapMessage += "   </cartTicketo>\n";
		soapMessage += "  </_checkOutCartTicketo>\n";
		soapMessage += " </soap:Body>\n";
		soapMessage += "</soap:Envelope>\n";
		// The envelope is passed through the constructor, so execute() gets no arguments and
		// doInBackground ignores args.
		new XMLParse(soapMessage).execute();		
	}	
	
	
	
	
	
	
	
	/**
	 * Runs the HTTP call and the parsing off the UI thread and returns a map, or null on any
	 * failure.
	 */
	private class XMLParse extends AsyncTask <String,String,HashMap<String,Object>> { 
		
		private String soapMessage;
		private ProgressDialog pDialog;
		
		public XMLParse(String $soapMessage){
			soapMessage = $soapMessage;	
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Makes a new dialog only when none is showing. It cannot be cancelled, so it stays up
			// until onPostExecute dismisses it.
			if (pDialog==null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(APICheckOutCartTicketo.this.context);
				pDialog.setMessage(APICheckOutCartTicketo.this.context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);	
				pDialog.setCancelable(false);
				pDialog.show();
			}			
		}
		
		@Override
		protected HashMap<String,Object> doInBackground(String... args) {
			
			// resp holds top-level leaf values plus the "Coupon" and "BagItems" sections; the
			// other maps and lists are the pieces that get nested into it.
			HashMap<String,Object> resp= new HashMap<String,Object>();
			HashMap<String,Object> form_innercoupon = new HashMap<String,Object>();
			HashMap<String,Object> promotion_coupon = new HashMap<String,Object>();
			HashMap<String,Object> innerprices_coupon = new HashMap<String,Object>();
			HashMap<String,Object> innerbagitems = new HashMap<String,Object>();
			HashMap<String,Object> innerticketo = new HashMap<String,Object>();
			List properties_coupon = new ArrayList();
			List prices_coupon = new ArrayList();
			List bagitems = new ArrayList();
			
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Both connecting and waiting for data time out after 30 seconds; a timeout
				// surfaces as an IOException and leads to a null result.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);//in milliseconds
				HttpConnectionParams.setSoTimeout(httpParams, 30000);//in milliseconds
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpPost request = new HttpPost(url);
				// The Authorization header is added up front instead of waiting for a server
				// challenge.
				request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_WS_USERNAME", "YOUR_WS_PASSWORD"), "UTF-8", false));
				request.setEntity(new StringEntity(soapMessage, "UTF-8"));
				request.addHeader("SOAPAction", "http://ticketing.example/_checkOutCartTicketo");
				request.addHeader("Content-Type", "text/xml");
				HttpResponse response2 = httpclient.execute(request);
				String resp2 = EntityUtils.toString(response2.getEntity());
				try {
					XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
					xmlParser.setInput(new StringReader(resp2));
					int evtType=xmlParser.getEventType();
					String currentTag = null;
					// These flags record which section the parser is inside, so that an end tag
					// knows where its text belongs.
					boolean in_Form = false;
					boolean in_properties = false;
					boolean in_prices = false;
					boolean in_promotion = false;
					boolean in_innerbagitems = false;
					boolean in_innerticketo = false;
					// A start tag clears currentTag, a text event stores the text, and an end tag
					// files that text under the tag's name. For example, <esito>true</esito>
					// outside any section becomes resp["esito"] = "true".
					while (evtType!=XmlPullParser.END_DOCUMENT){
						String tag = xmlParser.getName();
						if(evtType==XmlPullParser.START_TAG){
							currentTag = "";
							// Coupon opens the coupon section. PropertiesTitle, Promotion and
							// Prices are recognised only inside it, while BagItems is recognised
							// anywhere.
							if(tag.equals("Coupon")){
								in_Form = true;
							}else if(in_Form && tag.equals("PropertiesTitle")){
								in_properties = true;
							}else if(in_Form && tag.equals("Promotion")){
								in_promotion = true;
							}else if(in_Form && tag.equals("Prices")){
								in_prices = true;
							}else if(in_Form && in_prices && tag.equals("TicketoCouponPrice")){
								innerprices_coupon = new HashMap<String,Object>();
							}else if(tag.equals("BagItems")){
								in_innerbagitems = true;
							}else if(in_innerbagitems && tag.equals("BagItem")){
								innerbagitems = new HashMap<String,Object>();
							}else if(in_innerbagitems && tag.equals("Ticketo")){
								in_innerticketo = true;
								innerticketo = new HashMap<String,Object>();
							}
						}else if(evtType==XmlPullParser.TEXT){
							currentTag = xmlParser.getText();
						}else if(evtType==XmlPullParser.END_TAG){
							if(currentTag!=null && tag!=null){
								if(tag.equals("Coupon")){
									in_Form = false;
									resp.put(tag,form_innercoupon);
								}else if(in_Form){
									// Inside Coupon the sections are checked in order: properties,
									// then promotion, then prices. Property texts go into a plain
									// list with their tag names dropped.
									if(in_properties){
										if(tag.equals("PropertiesTitle")){
											in_properties = false;
											form_innercoupon.put(tag, properties_coupon);
										}else if(currentTag!=null && !currentTag.equals("")){
											properties_coupon.add(currentTag);
										}
									}else if(in_promotion){
										if(tag.equals("Promotion")){
											in_promotion = false;
											form_innercoupon.put(tag, promotion_coupon);
										}else if(currentTag!=null && !currentTag.equals("")){
											// Promotion values are keyed by child tag name, so a
											// repeated tag keeps only its last text.
											promotion_coupon.put(tag, currentTag);
										}
									}else if(in_prices){
										if(tag.equals("Prices")){
											in_prices = false;
											form_innercoupon.put(tag, prices_coupon);
										}else if(tag.equals("TicketoCouponPrice")){
											prices_coupon.add(innerprices_coupon);
										}else if(currentTag!=null && !currentTag.equals("")){
											innerprices_coupon.put(tag, currentTag);
										}
									}else{
										if(currentTag!=null && !currentTag.equals("")){
											form_innercoupon.put(tag, currentTag);
										}
									}
								}else{
									if(tag.equals("BagItems")){
										resp.put(tag, bagitems);
										in_innerbagitems = false;
									}else if(!in_innerbagitems){
										if(currentTag!=null && !currentTag.equals("")){
											resp.put(tag,currentTag);
										}
									}else if(in_innerbagitems && tag.equals("Ticketo")){
										innerbagitems.put(tag,innerticketo);
										in_innerticketo = false;
									}else if(in_innerbagitems && tag.equals("BagItem")){
										bagitems.add(innerbagitems);
									}else if(in_innerticketo && currentTag!=null && !currentTag.equals("")){
										innerticketo.put(tag,currentTag);
									}else if(currentTag!=null && !currentTag.equals("")){
										innerbagitems.put(tag,currentTag);
									}
								}
							}
						}
						evtType=xmlParser.next();
					}
					// Returns the map even when it is empty. Parser errors return null here, and
					// network or encoding errors fall through to the null at the end.
					return resp;
				}catch(Throwable e){
					e.printStackTrace();
					return null;
				}
				
			}catch (UnsupportedEncodingException e) {e.printStackTrace();
			}catch (ClientProtocolException e) {e.printStackTrace();
			}catch (IOException e) {e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final HashMap<String,Object> result) {
			// The dialog is dismissed first, and any exception while doing so is swallowed so the
			// result is still delivered.
			try{((AppCompatActivity) context).runOnUiThread(new Runnable() {
                public void run() {
		            if (pDialog!=null && pDialog.isShowing()) {
		            	pDialog.dismiss();
		            }
				}
			});} catch(Exception ignore){}

			if(Constants.DEBUG)Log.d("APICheckOutTicketo",String.valueOf(result));
			
			// Success requires the esito text to be exactly "true". A null result, a missing
			// esito, or any other text, such as "True", takes the error path.
			if(result!=null &&result.containsKey("esito") && result.get("esito").toString().equals("true")){
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
				        if (mFragmentCallback!=null){
							mFragmentCallback.onAPICheckOutCartTicketoOk(result);
						}
				    }
				});
			}else{
				final String msg_err;

				// Starts from the generic server error and replaces it only when the reply has a
				// non-empty DescrizioneErrore.
				String tmpMsg = APICheckOutCartTicketo.this.context.getString(R.string.ServerError);
				if(result!=null && result.containsKey("DescrizioneErrore")){
					if(!result.get("DescrizioneErrore").toString().equals("")){
						tmpMsg = result.get("DescrizioneErrore").toString();
					}
				}
				// Copied into a final local so the anonymous Runnable below can capture it.
				msg_err = tmpMsg;

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
				        if (mFragmentCallback!=null){
							mFragmentCallback.onAPICheckOutCartTicketoError(msg_err);
				    	}
                    }
				});
			}
		}
	}
}
