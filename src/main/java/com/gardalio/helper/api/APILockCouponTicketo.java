/*
 * Sends a SOAP request that locks a coupon and its bag items for a session, and turns the XML
 * reply into nested maps for a callback. lockCoupon reads the current promo map from the
 * application's state manager and writes it out as the request envelope. It stores the endpoint in
 * the static url field and starts an XMLParse task. That task shows a progress dialog, posts the
 * envelope over HTTP, and pull-parses the reply into maps and lists. On the main thread it then
 * calls onAPILockCouponTicketoOk when Status/Success is "true", and onAPILockCouponTicketoError
 * with a message otherwise.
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

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APILockCouponTicketo {
	/* The debug tag */
	private static final String DEBUG_TAG = "APILockCouponTicketo";
	/* The callback object */
	private APILockCouponTicketoCallback mFragmentCallback;
	
	/* The api url */
	private static String url = "";	

	// Escapes a value for use as XML element content; null is passed through unchanged
	private static String escapeXml(Object value){
		// htmlEncode replaces &, <, >, and both quote characters with entities. For example
		// "A&B<1>" becomes "A&amp;B&lt;1&gt;", so a value cannot open or close an element in the
		// envelope.
		return value == null ? null : TextUtils.htmlEncode(value.toString());
	}

	/* The application context */
	protected Context context;
	
	/**
	 * Receive the data from server.
	 *
	 */
	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>>{
		/* The progress dialog */
		private ProgressDialog pDialog;
		/* The soap message */
        private String soapMessage;
		
		/**
		 * Constructor
		 * 
		 */
		public XMLParse(String soap) {
			// The envelope is fixed when the task is built; execute() is called with no arguments,
			// so doInBackground ignores its varargs.
			this.soapMessage = soap;
		}
		
        @Override
	    protected void onPreExecute() {
	        super.onPreExecute();	        
	        // Each lockCoupon call builds a new task, so pDialog starts null here. The dialog
	        // cannot be cancelled and stays up until onPostExecute dismisses it.
	        if (pDialog == null || !pDialog.isShowing()) {
	            pDialog = new ProgressDialog(context);
	    		pDialog.setMessage(context.getString(R.string.Sending));
	    		pDialog.setIndeterminate(true);
	    		pDialog.setCancelable(false);
	    		pDialog.show();
	    	}
	    }	 
	    @Override
	    protected HashMap<String, Object> doInBackground(String... arg) {
	    	// finalDict is the result. coupon, promotion and status are single maps filled in
	    	// place. price, bagItem and ticketo are replaced by a fresh map at each of their start
	    	// tags, so every list entry is a separate object.
	    	HashMap<String, Object> finalDict = new HashMap<String, Object>();
			HashMap<String, Object> coupon = new HashMap<String, Object>();
			HashMap<String, Object> promotion = new HashMap<String, Object>();
			HashMap<String, Object> price = new HashMap<String, Object>();
			HashMap<String, Object> bagItem = new HashMap<String, Object>();
			HashMap<String, Object> ticketo = new HashMap<String, Object>();
			HashMap<String, Object> status = new HashMap<String, Object>();
			List<Object> auxTitles = new ArrayList<Object>();
			List<Object> auxPrices = new ArrayList<Object>();
			List<Object> auxBagItems = new ArrayList<Object>();
			String value = null;
			// The flags record which container the parser is inside. Each is set on its start tag
			// and cleared on the matching end tag, and the end-tag branch checks them to decide
			// which map or list receives a leaf value.
			boolean insideCoupon = false, insidePropertiesTitle = false, insidePromotion = false, insidePrices = false, insideBagItems = false, insideStatus = false, insideTicketo = false;
			
	    	try {
	    		HttpParams httpParams = new BasicHttpParams();
	    		// Both limits are 30000 ms: one for opening the connection, one for waiting
	    		// between reads.
	    		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	    		HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    		HttpClient httpClient = new DefaultHttpClient(httpParams);
	    	    HttpPost httpPost = new HttpPost(APILockCouponTicketo.url);
	    	    
	    	    // Adds a Basic Authorization header built from the credential pair, encoded as
	    	    // UTF-8. The false argument marks it as a server header rather than a proxy
	    	    // header.
	    	    httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"), HTTP.UTF_8, false));	
	    	    httpPost.setEntity(new StringEntity(soapMessage, HTTP.UTF_8));
	    	    // The SOAPAction header names the operation, matching the _lockCouponTicketo
	    	    // element in the body. The server reads the body as XML text.
	    	    httpPost.addHeader("SOAPAction", "http://boxoffice.example/_lockCouponTicketo");
	    	    httpPost.addHeader("Content-Type", "text/xml");
	    	    HttpResponse res = httpClient.execute(httpPost);
				// Reads the whole response body into memory before parsing. Any HTTP status is
				// read the same way, with no check of the status code.
				String result = EntityUtils.toString(res.getEntity());

		    
				// Read the xml data
		        try{		            
					XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = pullParserFactory.newPullParser();
					parser.setInput(new StringReader(result));
					int parserEvent = parser.getEventType(); 
					// Single forward pass over the events. getName() is null for TEXT events,
					// which is why the end-tag branch tests name for null.
					while (parserEvent != XmlPullParser.END_DOCUMENT) {					
						String name = parser.getName();
						switch (parserEvent) {
							case XmlPullParser.START_TAG:
								// Reset on every start tag, so an element with no text reaches its
								// end tag with "" and is dropped by the non-empty checks below.
								value = "";
								// Coupon and its sub-containers are matched only while
								// insideCoupon is set. BagItems and Status are recognised at any
								// depth not already taken by an earlier branch.
								if(name.equals("Coupon")) 
									insideCoupon = true;
								else if(insideCoupon && name.equals("PropertiesTitle")) 
									insidePropertiesTitle = true;		        	
					        	else if(insideCoupon && name.equals("Promotion")) 
					        		insidePromotion = true;
					        	else if(insideCoupon && name.equals("Prices")) 
					        		insidePrices = true;
					        	else if(insideCoupon && insidePrices && name.equals("TicketoCouponPrice")) 
					        		price = new HashMap<String, Object>();
					        	else if(name.equals("BagItems")) 
									insideBagItems = true;
					        	else if(insideBagItems && name.equals("BagItem")) 
					        		bagItem = new HashMap<String, Object>();
					        	else if(insideBagItems && name.equals("Ticketo")) {
									// insideTicketo routes the following leaf end tags into
									// ticketo instead of bagItem until </Ticketo>.
									ticketo = new HashMap<String, Object>();
									insideTicketo = true;
								}
					        	else if(name.equals("Status")) 
									insideStatus = true;
						        break;
							case XmlPullParser.END_TAG:
								// Leaf values are attached by the end tag, using the text last
								// seen in value. Container end tags attach the finished map or
								// list to its parent and clear the flag.
								if(value != null && name != null) {
									if(name.equals("Coupon")){
										finalDict.put(name, coupon);
										insideCoupon = false;
									}
									else if(insideCoupon) {
										if(insidePropertiesTitle) {
											if(name.equals("PropertiesTitle")) {
												// Each non-empty child of PropertiesTitle, whatever
												// its tag, was appended to auxTitles, so the coupon
												// gets a list of strings under "PropertiesTitle".
												coupon.put(name, auxTitles);
												insidePropertiesTitle = false;
											}
											else if (value!=null && !value.equals("")) auxTitles.add(value);
										}
									    else if(insidePromotion) {
									    	if(name.equals("Promotion")) {
												coupon.put(name, promotion);
												insidePromotion = false;
											} 
									    	else if(value!=null && !value.equals("")) promotion.put(name, value);
									    }									
										else if(insidePrices) {
											if(name.equals("Prices")) {
												coupon.put(name, auxPrices);
												insidePrices = false;
									        }
											else if(name.equals("TicketoCouponPrice")) auxPrices.add(price);
											else if(value!=null && !value.equals("")) price.put(name, value);
										}
										else if(value!=null && !value.equals("")) coupon.put(name, value);  // read the params
									}
									else if(name.equals("BagItems")){
										// The bag-item list is stored under "BagItems" in the
										// top-level result.
										insideBagItems = false;
										finalDict.put(name, auxBagItems);
									}else if(insideBagItems){
										if (insideBagItems && name.equals("BagItems")){
											insideBagItems = false;
											finalDict.put(name, auxBagItems);
										}
										else if(insideBagItems && name.equals("Ticketo")){
											// The finished ticketo map is attached to the current
											// bag item under "Ticketo". Leaves after it then go to
											// bagItem again.
											bagItem.put(name, ticketo);
											insideTicketo = false;
										}
										else if (insideBagItems && name.equals("BagItem"))
											auxBagItems.add(bagItem);
										else if(insideTicketo && value!=null && !value.equals(""))
											ticketo.put(name, value);
										else if(value!=null && !value.equals(""))
											bagItem.put(name, value);
									}
									else if(insideStatus){
										// Status leaves such as Success and Message are stored as
										// strings. The map goes into the result under "Status"
										// when the element closes.
										if(insideStatus && name.equals("Status")) {
											insideStatus = false;
											finalDict.put(name, status);
										} else if(value!=null && !value.equals(""))	status.put(name, value);
									}
									else if(value!=null && !value.equals("")) finalDict.put(name, value);			
								}
								break;
							case XmlPullParser.TEXT:
								// The text stays in value until the next start tag resets it, so
								// the following end tag sees it.
								value = parser.getText();
								break;
						}		
						parserEvent = parser.next(); 
					}
					// Returns as soon as END_DOCUMENT is reached. A parse error falls through to
					// the null return below.
					return finalDict;
					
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
	    	     	
	    	// Null means the request or the parse failed. onPostExecute then reports the generic
	    	// server error.
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(final HashMap<String, Object> result) {
	        /* Ferma evidenziazione progress bar */
			try {
		    	((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if(pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
					}
				});
			} catch (Exception e) {}
			
			// Logs the whole parsed map only when the debug flag is on and a result exists.
			if (Constants.DEBUG && result != null) Log.d(DEBUG_TAG, result.toString());
			
			// Check web service param
			if (result != null && result.containsKey("Status") && "true".equals(((HashMap<String, Object>) result.get("Status")).get("Success"))) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null)
							mFragmentCallback.onAPILockCouponTicketoOk(result);	
					}
				});
			}
			else {
				final String msg;
				final String serverError = context.getString(R.string.ServerError);
				
				// The server's Status/Message is used when present and non-empty. Otherwise,
				// including a null result, the localized ServerError string is sent.
				if(result != null && result.containsKey("Status") && 
                        ((HashMap<String, Object>) result.get("Status")).get("Message") != null && 
                        !((String)((HashMap<String, Object>) result.get("Status")).get("Message")).equals(""))
					msg = ((HashMap<String, Object>) result.get("Status")).get("Message").toString();
				else
					msg = serverError;
				
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null)
							mFragmentCallback.onAPILockCouponTicketoError(msg);
					}
				});
			}			
	    }
	}
	
	/**
	 * Call back for activity result.
	 *
	 */
	public interface APILockCouponTicketoCallback {
		/**
		 * Receives the full parsed map, including "Status", plus "Coupon" and "BagItems" when the
		 * reply had them.
		 */
		void onAPILockCouponTicketoOk(HashMap<String, Object> resultDict);
		/**
		 * Receives the server message, or the localized generic error text.
		 */
		void onAPILockCouponTicketoError(String message);
	}
	
	/**
	 * Contructor
	 * 
	 * @param context
	 */
	public APILockCouponTicketo(Context context, APILockCouponTicketoCallback fragmentCallback) {
		// context must be an AppCompatActivity whose application is a DataManager. The progress
		// dialog, the casts in onPostExecute and lockCoupon all depend on that. The callback may
		// be null, in which case results are dropped.
		this.context = context;
        this.mFragmentCallback = fragmentCallback;
	}
	
	
	public void lockCoupon(String sessionID)
	{
		String soap = "";
		
		// The promo map read here supplies every optional element of the cart. Each access checks
		// getPromo() for null, so with no promo the cart is sent empty.
		MyStateManager state = ((DataManager) context.getApplicationContext()).getStateManager();
		
		// Set before the task starts, because doInBackground reads this static field.
		url = "https://mobile.boxoffice.example/mobile/WSC_Iphone.asmx"; 
		if (Constants.DEBUG) Log.d(DEBUG_TAG, url);
		
		// The envelope is built as a string. The sessionID goes first, then the cart elements in a
		// fixed order.
		soap += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soap += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soap += " <soap:Body>\n";
        soap += "  <_lockCouponTicketo xmlns=\"http://boxoffice.example/\">\n";
        // The sessionID and all map values below are XML-escaped before they are concatenated.
        soap += "   <sessionID>"+escapeXml(sessionID)+"</sessionID>\n";
        soap += "   <cartTicketo>\n";
        
        // Each top-level promo field is written only when its key holds a non-null value; absent
        // keys produce no element at all.
        if(state.getPromo() != null && state.getPromo().get("LocalId") != null)
        	soap += "    <LocalId>" +escapeXml(state.getPromo().get("LocalId").toString())+ "</LocalId>\n";
        	
        if(state.getPromo() != null && state.getPromo().get("PerformanceId") != null)
        	soap += "    <PerformanceId>" +escapeXml(state.getPromo().get("PerformanceId").toString())+ "</PerformanceId>\n";
    
        if(state.getPromo() != null && state.getPromo().get("idPacchetto") != null)
        	soap += "    <idPacchetto>" +escapeXml(state.getPromo().get("idPacchetto").toString())+ "</idPacchetto>\n";
    
        if(state.getPromo() != null && state.getPromo().get("idTariffa") != null)
        	soap += "    <idTariffa>" +escapeXml(state.getPromo().get("idTariffa").toString())+ "</idTariffa>\n";
        
        if(state.getPromo() != null && state.getPromo().get("dataOra") != null)
        	soap += "    <dataOra>" +escapeXml(state.getPromo().get("dataOra").toString())+ "</dataOra>\n";
        
        if(state.getPromo() != null && state.getPromo().get("CouponId") != null)
        	soap += "    <CouponId>" +escapeXml(state.getPromo().get("CouponId").toString())+ "</CouponId>\n";
        
        if(state.getPromo() != null && state.getPromo().get("Coupon") != null)
        {
        	// The Coupon entry must be a map. Its PropertiesTitle, Promotion and Prices entries
        	// must have the shapes doInBackground produces for a coupon: a string list, a string
        	// map and a list of string maps.
        	HashMap<String, Object> coupon = (HashMap<String, Object>) state.getPromo().get("Coupon");
        	soap += "    <Coupon>\n";
        	if(coupon != null && coupon.get("CouponId") != null)
                soap += "     <CouponId>" +escapeXml(coupon.get("CouponId").toString())+ "</CouponId>\n";
        	if(coupon != null && coupon.get("EventDate") != null)
        		soap += "     <EventDate>" +escapeXml(coupon.get("EventDate").toString())+ "</EventDate>\n";
        	if(coupon != null && coupon.get("LocalId") != null)
        		soap += "     <LocalId>" +escapeXml(coupon.get("LocalId").toString())+ "</LocalId>\n";
            if(coupon != null && coupon.get("TransactionId") != null)
            	soap += "     <TransactionId>" +escapeXml(coupon.get("TransactionId").toString())+ "</TransactionId>\n";
            if(coupon != null && coupon.get("TitleId") != null)
            	soap += "     <TitleId>" +escapeXml(coupon.get("TitleId").toString())+ "</TitleId>\n";
            if(coupon != null && coupon.get("SessionId") != null)
            	soap += "     <SessionId>" +escapeXml(coupon.get("SessionId").toString())+ "</SessionId>\n";
            if(coupon != null && coupon.get("CustomerCharge") != null)
            	soap += "     <CustomerCharge>" +escapeXml(coupon.get("CustomerCharge").toString())+ "</CustomerCharge>\n";
            if(coupon != null && coupon.get("IsHoliday") != null)
            	soap += "     <IsHoliday>" +escapeXml(coupon.get("IsHoliday").toString())+ "</IsHoliday>\n";
            if(coupon != null && coupon.get("Mode") != null)
            	soap += "     <Mode>" +escapeXml(coupon.get("Mode").toString())+ "</Mode>\n";
            if(coupon != null && coupon.get("Channel") != null)
            	soap += "     <Channel>" +escapeXml(coupon.get("Channel").toString())+ "</Channel>\n";
            // Each title string becomes its own <string> child, in list order. An empty list
            // yields an empty PropertiesTitle element.
            if(coupon != null && coupon.get("PropertiesTitle") != null){
            	List<String> list = (List<String>) coupon.get("PropertiesTitle");
            	soap += "     <PropertiesTitle>\n";
            	for(int x=0; x<list.size(); x++){
                    soap += "       <string>" +escapeXml((String)list.get(x))+ "</string>\n";
                }
            	soap += "     </PropertiesTitle>\n";
            }
            if(coupon != null && coupon.get("Promotion") != null){
            	HashMap<String, String> promotion = (HashMap<String, String>)coupon.get("Promotion");
            	soap += "     <Promotion>\n";
            	if(promotion != null && promotion.get("PromotionId") != null)
                	soap += "       <PromotionId>" +escapeXml(promotion.get("PromotionId").toString())+ "</PromotionId>\n";
            	if(promotion != null && promotion.get("Caption") != null)
                	soap += "       <Caption>" +escapeXml(promotion.get("Caption").toString())+ "</Caption>\n";
            	if(promotion != null && promotion.get("Description") != null)
                	soap += "       <Description>" +escapeXml(promotion.get("Description").toString())+ "</Description>\n";
            	if(promotion != null && promotion.get("Note") != null)
                	soap += "       <Note>" +escapeXml(promotion.get("Note").toString())+ "</Note>\n";
            	soap += "     </Promotion>\n";
            }
            if(coupon != null && coupon.get("AvailableUses") != null)
            	soap += "     <AvailableUses>" +escapeXml(coupon.get("AvailableUses").toString())+ "</AvailableUses>\n";
            // Each price map becomes one TicketoCouponPrice element. Only TicketoPriceType and
            // Entrances are written, and values are cast to String.
            if(coupon != null && coupon.get("Prices") != null){
            	List<HashMap<String, String>> list = (List<HashMap<String, String>>) coupon.get("Prices");
            	soap += "     <Prices>\n";
            	for(int x=0; x<list.size(); x++){
            		soap += "      <TicketoCouponPrice>\n";
            		if(list.get(x).get("TicketoPriceType")!=null)
            			soap += "        <TicketoPriceType>" + escapeXml((String)list.get(x).get("TicketoPriceType")) + "</TicketoPriceType>\n";
            		if(list.get(x).get("Entrances")!=null)
            			soap += "        <Entrances>" + escapeXml((String)list.get(x).get("Entrances")) + "</Entrances>\n";
                    soap += "      </TicketoCouponPrice>\n";
                }
            	soap += "     </Prices>\n";
            }
        	soap += "    </Coupon>\n";	
        }
        
        if(state.getPromo() != null && state.getPromo().get("BagItems") != null)
        {
        	// BagItems must be a list of maps. Each map becomes one BagItem with its known keys in
        	// fixed order; other keys are ignored.
        	List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) state.getPromo().get("BagItems");
        	soap += "    <BagItems>\n";
        	for(int x=0; x<list.size(); x++){
        		soap += "     <BagItem>\n";
        		if(list.get(x).get("PriceId") != null)
        			soap += "        <PriceId>" +escapeXml(list.get(x).get("PriceId"))+ "</PriceId>\n";
        		if(list.get(x).get("SectorId") != null)
        			soap += "        <SectorId>" +escapeXml(list.get(x).get("SectorId"))+ "</SectorId>\n";
        		if(list.get(x).get("SeatId") != null)
        			soap += "        <SeatId>" +escapeXml(list.get(x).get("SeatId"))+ "</SeatId>\n";
        		if(list.get(x).get("PriceType") != null)
        			soap += "        <PriceType>" +escapeXml(list.get(x).get("PriceType"))+ "</PriceType>\n";
        		if(list.get(x).get("PriceTypeDescription") != null)
        			soap += "        <PriceTypeDescription>" +escapeXml(list.get(x).get("PriceTypeDescription"))+ "</PriceTypeDescription>\n";
        		if(list.get(x).get("SkinCredentials") != null)
        			soap += "        <SkinCredentials>" +escapeXml(list.get(x).get("SkinCredentials"))+ "</SkinCredentials>\n";
        		if(list.get(x).get("ProductId") != null)
        			soap += "        <ProductId>" +escapeXml(list.get(x).get("ProductId"))+ "</ProductId>\n";
        		if(list.get(x).get("Key") != null)
        			soap += "        <Key>" +escapeXml(list.get(x).get("Key"))+ "</Key>\n";
        		
        		// A nested Ticketo map is written inside its BagItem after the item's own fields,
        		// again only for non-null entries.
        		if(list.get(x).get("Ticketo") != null)
        		{
        			HashMap<String, Object> ticketo = (HashMap<String, Object>) list.get(x).get("Ticketo");
        			soap += "      <Ticketo>\n";
                    if(ticketo != null && ticketo.get("LocalId") != null)
                    	soap += "         <LocalId>" +escapeXml(ticketo.get("LocalId"))+ "</LocalId>\n";
                    if(ticketo != null && ticketo.get("PerformanceId") != null)
                    	soap += "         <PerformanceId>" +escapeXml(ticketo.get("PerformanceId"))+ "</PerformanceId>\n";
                    if(ticketo != null && ticketo.get("CouponId") != null)
                    	soap += "         <CouponId>" +escapeXml(ticketo.get("CouponId"))+ "</CouponId>\n";
                    if(ticketo != null && ticketo.get("PriceId") != null)
                    	soap += "         <PriceId>" +escapeXml(ticketo.get("PriceId"))+ "</PriceId>\n";
                    if(ticketo != null && ticketo.get("PriceDescription") != null)
                    	soap += "         <PriceDescription>" +escapeXml(ticketo.get("PriceDescription"))+ "</PriceDescription>\n";
                    if(ticketo != null && ticketo.get("TicketoPriceType") != null)
                    	soap += "         <TicketoPriceType>" +escapeXml(ticketo.get("TicketoPriceType"))+ "</TicketoPriceType>\n";
                    if(ticketo != null && ticketo.get("PriceType") != null)
                    	soap += "         <PriceType>" +escapeXml(ticketo.get("PriceType"))+ "</PriceType>\n";
                    if(ticketo != null && ticketo.get("PriceTypeDescription") != null)
                    	soap += "         <PriceTypeDescription>" +escapeXml(ticketo.get("PriceTypeDescription"))+ "</PriceTypeDescription>\n";
                    if(ticketo != null && ticketo.get("CustomerCharge") != null)
                    	soap += "         <CustomerCharge>" +escapeXml(ticketo.get("CustomerCharge"))+ "</CustomerCharge>\n";
                    if(ticketo != null && ticketo.get("GroupSaleId") != null)
                    	soap += "         <GroupSaleId>" +escapeXml(ticketo.get("GroupSaleId"))+ "</GroupSaleId>\n";
                    if(ticketo != null && ticketo.get("NetPrice") != null)
                    	soap += "         <NetPrice>" +escapeXml(ticketo.get("NetPrice"))+ "</NetPrice>\n";
                    if(ticketo != null && ticketo.get("ExtraPrice") != null)
                    	soap += "         <ExtraPrice>" +escapeXml(ticketo.get("ExtraPrice"))+ "</ExtraPrice>\n";
                    if(ticketo != null && ticketo.get("Token") != null)
                    	soap += "         <Token>" +escapeXml(ticketo.get("Token"))+ "</Token>\n";
                    soap += "      </Ticketo>\n";
        		}
                soap += "     </BagItem>\n";
        	}
        	soap += "    </BagItems>\n";
        }
        
        // The closing tags mirror the opening ones in reverse order. The task then starts in the
        // background, so lockCoupon returns before any reply arrives and results come only through
        // the callback.
        soap += "   </cartTicketo>\n";
        soap += "  </_lockCouponTicketo>\n";
        soap += " </soap:Body>\n";
        soap += "</soap:Envelope>\n";
        
        // async call
        new XMLParse(soap).execute();
	}
	
}
