/*
 * Sends the cart held in the application's shared state to a SOAP web service to confirm a coupon
 * purchase, and reports the outcome through a callback. confirmCoupon reads the promo map and the
 * current seats from the MyStateManager reached through the application context, writes them as an
 * XML envelope and passes the text to an AsyncTask. That task shows a non-cancelable progress
 * dialog, posts the envelope over HTTPS with basic authentication on a worker thread, and folds
 * the XML reply into nested maps and lists. Back on the UI thread it dismisses the dialog and
 * calls either the success method with the whole map or the error method with a message. The
 * endpoint URL sits in a static field that confirmCoupon sets and the task reads, so the task only
 * runs through confirmCoupon.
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
import org.apache.http.HttpEntity;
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
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIConfirmCouponTicketo {

    /**
     * Receives the outcome; when it is null, the task still runs and shows its dialog, but the
     * result is dropped.
     */
    private APIConfirmCouponTicketoCallback mFragmentCallback;
    /**
     * Must be an AppCompatActivity: it hosts the progress dialog, supplies the strings and is cast
     * for runOnUiThread when the task finishes.
     */
    protected Context context;
    /**
     * Shared by every instance; confirmCoupon assigns it before starting the task, and
     * doInBackground posts to whatever value it holds then.
     */
    private static String url = "";

    // Escapes a value for use as XML element content; null is passed through unchanged
    private static String escapeXml(Object value){
        // TextUtils.htmlEncode replaces the characters that XML treats as special, so "a<b&c"
        // becomes "a&lt;b&amp;c" and cannot break the envelope.
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    /**
     * Both methods are invoked through runOnUiThread, so implementations may touch views directly.
     */
    public interface APIConfirmCouponTicketoCallback {
        void onAPIConfirmCouponTicketoOk(HashMap<String, Object> result);
        void onAPIConfirmCouponTicketoError(String errore);
    }

    public APIConfirmCouponTicketo(Context context, APIConfirmCouponTicketoCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    /**
     * Must be called on the main thread, because AsyncTask.execute and the dialog in onPreExecute
     * require it; the application object must be a DataManager, or the cast on the next line
     * throws.
     */
    public void confirmCoupon() {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        url = "https://api.ticketing.example/mobile/WSC_Iphone.asmx";
        if (Constants.DEBUG) Log.d("APIConfirmCouponTicketo", url);

        // Create soap message
        String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soapMessage +=" <soap:Body>\n";
        soapMessage +="  <_confirmCouponTicketo xmlns=\"http://ticketing.example/\">\n";
        soapMessage +="   <cartTicketo>\n";
        // Each promo field becomes an element only when the promo map exists and the key maps to a
        // non-null value, so missing keys simply drop their element while the order of the rest
        // stays fixed.
        if (stateManager.getPromo() != null && stateManager.getPromo().get("LocalId") != null)
            soapMessage +="    <LocalId>"+escapeXml(stateManager.getPromo().get("LocalId").toString())+"</LocalId>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("PerformanceId") != null)
            soapMessage +="    <PerformanceId>"+escapeXml(stateManager.getPromo().get("PerformanceId").toString())+"</PerformanceId>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("idPacchetto") != null)
            soapMessage +="    <idPacchetto>"+escapeXml(stateManager.getPromo().get("idPacchetto").toString())+"</idPacchetto>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("idTariffa") != null)
            soapMessage +="    <idTariffa>"+escapeXml(stateManager.getPromo().get("idTariffa").toString())+"</idTariffa>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("dataOra") != null)
            soapMessage +="    <dataOra>"+escapeXml(stateManager.getPromo().get("dataOra").toString())+"</dataOra>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("CouponId") != null)
            soapMessage +="    <CouponId>"+escapeXml(stateManager.getPromo().get("CouponId").toString())+"</CouponId>\n";
        // The Coupon value must be a HashMap, the same shape the response parser builds for
        // Coupon, otherwise the cast throws ClassCastException on the calling thread before any
        // request is sent.
        if (stateManager.getPromo() != null && stateManager.getPromo().get("Coupon") != null) {
            HashMap<String, Object> couponMap = (HashMap<String, Object>) stateManager.getPromo().get("Coupon");
            soapMessage +="    <Coupon>\n";
            if (couponMap != null && couponMap.get("CouponId") != null)
                soapMessage +="     <CouponId>"+escapeXml(couponMap.get("CouponId").toString())+"</CouponId>\n";
            if (couponMap != null && couponMap.get("EventDate") != null)
                soapMessage +="     <EventDate>"+escapeXml(couponMap.get("EventDate").toString())+"</EventDate>\n";
            if (couponMap != null && couponMap.get("LocalId") != null)
                soapMessage +="     <LocalId>"+escapeXml(couponMap.get("LocalId").toString())+"</LocalId>\n";
            if (couponMap != null && couponMap.get("TransactionId") != null)
                soapMessage +="     <TransactionId>"+escapeXml(couponMap.get("TransactionId").toString())+"</TransactionId>\n";
            if (couponMap != null && couponMap.get("TitleId") != null)
                soapMessage +="     <TitleId>"+escapeXml(couponMap.get("TitleId").toString())+"</TitleId>\n";
            if (couponMap != null && couponMap.get("SessionId") != null)
                soapMessage +="     <SessionId>"+escapeXml(couponMap.get("SessionId").toString())+"</SessionId>\n";
            if (couponMap != null && couponMap.get("CustomerCharge") != null)
                soapMessage +="     <CustomerCharge>"+escapeXml(couponMap.get("CustomerCharge").toString())+"</CustomerCharge>\n";
            if (couponMap != null && couponMap.get("IsHoliday") != null)
                soapMessage +="     <IsHoliday>"+escapeXml(couponMap.get("IsHoliday").toString())+"</IsHoliday>\n";
            if (couponMap != null && couponMap.get("Mode") != null)
                soapMessage +="     <Mode>"+escapeXml(couponMap.get("Mode").toString())+"</Mode>\n";
            if (couponMap != null && couponMap.get("Channel") != null)
                soapMessage +="     <Channel>"+escapeXml(couponMap.get("Channel").toString())+"</Channel>\n";
            // PropertiesTitle must be a List of String; each entry becomes its own string child,
            // in list order.
            if (couponMap != null && couponMap.get("PropertiesTitle") != null) {
                List<String> propertiesMap = (List<String>) couponMap.get("PropertiesTitle");
                soapMessage +="     <PropertiesTitle>\n";
                for (int t=0; t<propertiesMap.size(); t++) {
                    soapMessage +="       <string>"+escapeXml(propertiesMap.get(t))+"</string>\n";
                }
                soapMessage +="     </PropertiesTitle>\n";
            }
            // Promotion values are cast to String before escaping, so each of these four keys must
            // hold a String or the cast throws.
            if (couponMap != null && couponMap.get("Promotion") != null) {
                HashMap<String, Object> promotionMap = (HashMap<String, Object>) couponMap.get("Promotion");
                soapMessage +="     <Promotion>\n";
                if (promotionMap != null && promotionMap.get("PromotionId") != null)
                    soapMessage +="       <PromotionId>"+escapeXml(((String) promotionMap.get("PromotionId")).toString())+"</PromotionId>\n";
                if (promotionMap != null && promotionMap.get("Caption") != null)
                    soapMessage +="       <Caption>"+escapeXml(((String) promotionMap.get("Caption")).toString())+"</Caption>\n";
                if (promotionMap != null && promotionMap.get("Description") != null)
                    soapMessage +="       <Description>"+escapeXml(((String) promotionMap.get("Description")).toString())+"</Description>\n";
                if (promotionMap != null && promotionMap.get("Note") != null)
                    soapMessage +="       <Note>"+escapeXml(((String) promotionMap.get("Note")).toString())+"</Note>\n";
                soapMessage +="     </Promotion>\n";
            }
            if (couponMap != null && couponMap.get("AvailableUses") != null)
                soapMessage +="     <AvailableUses>"+escapeXml(couponMap.get("AvailableUses").toString())+"</AvailableUses>\n";
            // Prices must be a List of maps; every map produces one TicketoCouponPrice wrapper,
            // even when neither of its two keys is set, in which case the wrapper is empty.
            if (couponMap != null && couponMap.get("Prices") != null) {
                List<HashMap<String, Object>> pricesMap = (List<HashMap<String, Object>>) couponMap.get("Prices");
                soapMessage +="     <Prices>\n";
                for (int c=0; c<pricesMap.size(); c++) {
                    soapMessage +="      <TicketoCouponPrice>\n";
                    if (pricesMap.get(c).get("TicketoPriceType") != null)
                        soapMessage +="        <TicketoPriceType>"+escapeXml(pricesMap.get(c).get("TicketoPriceType").toString())+"</TicketoPriceType>\n";
                    if (pricesMap.get(c).get("Entrances") != null)
                        soapMessage +="        <Entrances>"+escapeXml(pricesMap.get(c).get("Entrances").toString())+"</Entrances>\n";
                    soapMessage +="      </TicketoCouponPrice>\n";
                }
                soapMessage +="     </Prices>\n";
            }
            soapMessage +="    </Coupon>\n";
        }
        // BagItems must be a List of maps; one BagItem element is written for each, and its
        // children are only the keys that are present, in this fixed order.
        if (stateManager.getPromo() != null && stateManager.getPromo().get("BagItems") != null) {
            List<HashMap<String, Object>> bagItemsMap = (List<HashMap<String, Object>>) stateManager.getPromo().get("BagItems");
            soapMessage +="    <BagItems>\n";
            for (int i=0; i<bagItemsMap.size(); i++) {
                soapMessage +="     <BagItem>\n";
                if (bagItemsMap.get(i).get("PriceId") != null)
                    soapMessage +="        <PriceId>" + escapeXml(bagItemsMap.get(i).get("PriceId")) + "</PriceId>\n";
                if (bagItemsMap.get(i).get("SectorId") != null)
                    soapMessage +="        <SectorId>" + escapeXml(bagItemsMap.get(i).get("SectorId")) + "</SectorId>\n";
                if (bagItemsMap.get(i).get("SeatId") != null)
                    soapMessage +="        <SeatId>" + escapeXml(bagItemsMap.get(i).get("SeatId")) + "</SeatId>\n";
                if (bagItemsMap.get(i).get("PriceType") != null)
                    soapMessage +="        <PriceType>" + escapeXml(bagItemsMap.get(i).get("PriceType")) + "</PriceType>\n";
                if (bagItemsMap.get(i).get("PriceTypeDescription") != null)
                    soapMessage +="        <PriceTypeDescription>" + escapeXml(bagItemsMap.get(i).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                if (bagItemsMap.get(i).get("SkinCredentials") != null)
                    soapMessage +="        <SkinCredentials>" + escapeXml(bagItemsMap.get(i).get("SkinCredentials")) + "</SkinCredentials>\n";
                if (bagItemsMap.get(i).get("ProductId") != null)
                    soapMessage +="        <ProductId>" + escapeXml(bagItemsMap.get(i).get("ProductId")) + "</ProductId>\n";
                if (bagItemsMap.get(i).get("Key") != null)
                    soapMessage +="        <Key>" + escapeXml(bagItemsMap.get(i).get("Key")) + "</Key>\n";
                // IdVend is taken from the first current seat whose "idposto" equals this bag
                // item's SeatId. If no seat matches, or SeatId is absent, no IdVend element is
                // written.
                for (int p=0; p<stateManager.getCurPosti().size(); p++) {
                    SeatMap thumb = stateManager.getCurPosti().get(p);
                    // equals compares objects, so the seat's idposto and the bag item's SeatId
                    // must have the same type to match, for example the String "12" never equals
                    // the Integer 12.
                    if (thumb.getPosto().get("idposto").equals(bagItemsMap.get(i).get("SeatId"))) {
                        // The value is taken from the seat as is, with no escaping, and the
                        // element is placed before the Ticketo block inside the BagItem.
                        soapMessage +="        <IdVend>" + thumb.idVend + "</IdVend>\n";
                        break;
                    }
                }
                // Ticketo must be a HashMap; its non-null keys are written in this order and the
                // other keys are left out.
                if (bagItemsMap.get(i).get("Ticketo") != null) {
                    HashMap<String, Object> ticketoMap = (HashMap<String, Object>) bagItemsMap.get(i).get("Ticketo");
                    soapMessage +="      <Ticketo>\n";
                    if (ticketoMap != null && ticketoMap.get("LocalId") != null)
                        soapMessage +="         <LocalId>"+ escapeXml(ticketoMap.get("LocalId")) +"</LocalId>\n";
                    if (ticketoMap != null && ticketoMap.get("PerformanceId") != null)
                        soapMessage +="         <PerformanceId>"+ escapeXml(ticketoMap.get("PerformanceId")) +"</PerformanceId>\n";
                    if (ticketoMap != null && ticketoMap.get("CouponId") != null)
                        soapMessage +="         <CouponId>"+ escapeXml(ticketoMap.get("CouponId")) +"</CouponId>\n";
                    if (ticketoMap != null && ticketoMap.get("PriceId") != null)
                        soapMessage +="         <PriceId>"+ escapeXml(ticketoMap.get("PriceId")) +"</PriceId>\n";
                    if (ticketoMap != null && ticketoMap.get("PriceDescription") != null)
                        soapMessage +="         <PriceDescription>"+ escapeXml(ticketoMap.get("PriceDescription")) +"</PriceDescription>\n";
                    if (ticketoMap != null && ticketoMap.get("TicketoPriceType") != null)
                        soapMessage +="         <TicketoPriceType>"+ escapeXml(ticketoMap.get("TicketoPriceType")) +"</TicketoPriceType>\n";
                    if (ticketoMap != null && ticketoMap.get("PriceType") != null)
                        soapMessage +="         <PriceType>"+ escapeXml(ticketoMap.get("PriceType")) +"</PriceType>\n";
                    if (ticketoMap != null && ticketoMap.get("PriceTypeDescription") != null)
                        soapMessage +="         <PriceTypeDescription>"+ escapeXml(ticketoMap.get("PriceTypeDescription")) +"</PriceTypeDescription>\n";
                    if (ticketoMap != null && ticketoMap.get("CustomerCharge") != null)
                        soapMessage +="         <CustomerCharge>"+ escapeXml(ticketoMap.get("CustomerCharge")) +"</CustomerCharge>\n";
                    if (ticketoMap != null && ticketoMap.get("GroupSaleId") != null)
                        soapMessage +="         <GroupSaleId>"+ escapeXml(ticketoMap.get("GroupSaleId")) +"</GroupSaleId>\n";
                    if (ticketoMap != null && ticketoMap.get("NetPrice") != null)
                        soapMessage +="         <NetPrice>"+ escapeXml(ticketoMap.get("NetPrice")) +"</NetPrice>\n";
                    if (ticketoMap != null && ticketoMap.get("ExtraPrice") != null)
                        soapMessage +="         <ExtraPrice>"+ escapeXml(ticketoMap.get("ExtraPrice")) +"</ExtraPrice>\n";
                    if (ticketoMap != null && ticketoMap.get("Token") != null)
                        soapMessage +="         <Token>"+ escapeXml(ticketoMap.get("Token")) +"</Token>\n";
                    soapMessage +="      </Ticketo>\n";
                }
                soapMessage +="     </BagItem>\n";
            }
            soapMessage +="    </BagItems>\n";
        }

        // The closing tags mirror the opening ones, so the envelope stays well formed whichever
        // optional blocks were written.
        soapMessage +="   </cartTicketo>\n";
        soapMessage +="  </_confirmCouponTicketo>\n";
        soapMessage +=" </soap:Body>\n";
        soapMessage +="</soap:Envelope>\n";


        // Send request and parse the xml response
        new XMLParse(soapMessage).execute();
    }

    /**
     * Runs one request per instance: onPreExecute shows a dialog on the UI thread, doInBackground
     * posts soapMessage and parses the reply into a map or null, and onPostExecute turns that into
     * a callback.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
        private String soapMessage;
        private ProgressDialog pDialog;

        public XMLParse(String mess) {
            soapMessage = mess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pDialog is only assigned here, so a new task always starts with it null and creates
            // and shows a dialog that the user cannot dismiss until onPostExecute does.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            // myXMLData is the result. The containers couponMap, promotionMap, statusMap,
            // propertiesMap, pricesMap and bagItemsMap are created once and filled across the
            // whole response, while priceMap, bagitemsMap and ticketoMap are replaced at each
            // opening tag, so each list entry is a distinct object.
            HashMap<String, Object> myXMLData = new HashMap<String, Object>();
            HashMap<String, Object> couponMap = new HashMap<String, Object>();
            HashMap<String, Object> promotionMap = new HashMap<String, Object>();
            HashMap<String, Object> priceMap = new HashMap<String, Object>();
            HashMap<String, Object> bagitemsMap = new HashMap<String, Object>();
            HashMap<String, Object> ticketoMap = new HashMap<String, Object>();
            HashMap<String, Object> statusMap = new HashMap<String, Object>();
            List<String> propertiesMap = new ArrayList<String>();
            List<HashMap<String, Object>> pricesMap = new ArrayList<HashMap<String, Object>>();
            List<HashMap<String, Object>> bagItemsMap = new ArrayList<HashMap<String, Object>>();

            HttpResponse response = null;

            try {
                HttpParams timeoutparams = new BasicHttpParams();
                // Both limits are in milliseconds: 30 seconds to connect and 30 seconds of silence
                // while reading before an exception aborts the call.
                HttpConnectionParams.setConnectionTimeout(timeoutparams, 30000);
                HttpConnectionParams.setSoTimeout(timeoutparams, 30000);
                HttpClient httpClient = new DefaultHttpClient(timeoutparams);
                HttpPost httpPost = new HttpPost(url);

                // Builds a basic Authorization header for the request, encoding the credentials as
                // UTF-8; false means it is not a proxy header.
                Header bsicHeader = BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"), "UTF-8", false);
                httpPost.addHeader(bsicHeader);
                // The body and the SOAPAction header have to agree on the operation being called,
                // here _confirmCouponTicketo.
                httpPost.setEntity(new StringEntity(soapMessage, "UTF-8"));
                httpPost.addHeader("SOAPAction", "http://ticketing.example/_confirmCouponTicketo");
                httpPost.addHeader("Content-Type", "text/xml");

                // Blocks this worker thread until the reply arrives; the HTTP status code is not
                // checked, so any body that comes back is parsed the same way and, without a
                // Status element, ends in the generic error.
                response = httpClient.execute(httpPost);
                HttpEntity resEntityGet = response.getEntity();
                String result = EntityUtils.toString(resEntityGet);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(result));
                    // The parser produces a stream of events; the loop below reacts to start tags,
                    // text and end tags and moves on with next() until the end of the document.
                    int eventType = xpp.getEventType();

                    // text holds the latest text event and is reset to "" at every start tag, so
                    // an element with no content is left with "" and is skipped by the non-empty
                    // checks at its end tag.
                    String text = null;
                    // The flags record which container is currently open, which tells an end tag
                    // where its text belongs; the order of checks below decides precedence.
                    boolean couponFlag = false;
                    boolean propertiesFlag = false;
                    boolean promotionFlag = false;
                    boolean priceFlag = false;
                    boolean bagItemFlag = false;
                    boolean statusFlag = false;
                    boolean ticketoFlag = false;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = xpp.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                text = "";
                                // PropertiesTitle, Promotion and Prices are only recognised while
                                // a Coupon is open, and Ticketo only while BagItems is open;
                                // elsewhere those names are treated as ordinary leaves.
                                if (tagName.equals("Coupon")) {
                                    couponFlag = true;
                                }
                                else if (couponFlag && tagName.equals("PropertiesTitle")) {
                                    propertiesFlag = true;
                                }
                                else if (couponFlag && tagName.equals("Promotion")) {
                                    promotionFlag = true;
                                }
                                else if (couponFlag && tagName.equals("Prices")) {
                                    priceFlag = true;
                                }
                                else if (couponFlag && priceFlag && tagName.equals("TicketoCouponPrice")) {
                                    // A new map for each price entry; it is appended to pricesMap
                                    // when its closing tag arrives.
                                    priceMap = new HashMap<String, Object>();
                                }
                                else if (tagName.equals("BagItems")) {
                                    bagItemFlag = true;
                                }
                                else if (bagItemFlag && tagName.equals("BagItem")) {
                                    bagitemsMap = new HashMap<String, Object>();
                                }
                                else if (bagItemFlag && tagName.equals("Ticketo")) {
                                    // ticketoFlag sends the leaves that follow into ticketoMap
                                    // until the closing Ticketo tag clears it.
                                    ticketoMap = new HashMap<String, Object>();
                                    ticketoFlag = true;
                                }
                                else if (tagName.equals("Status")) {
                                    statusFlag = true;
                                }
                                break;

                            case XmlPullParser.TEXT:
                                text = xpp.getText();
                                break;

                            case XmlPullParser.END_TAG:
                                // At an end tag, its text goes to the innermost open container, or
                                // a closing container tag attaches the finished container to its
                                // parent.
                                if (text != null && tagName != null) {
                                    if (tagName.equals("Coupon")) {
                                        myXMLData.put(tagName, couponMap);
                                        couponFlag = false;
                                    }
                                    else if (couponFlag) {
                                        if (propertiesFlag) {
                                            if (tagName.equals("PropertiesTitle")) {
                                                couponMap.put(tagName, propertiesMap);
                                                propertiesFlag = false;
                                            }
                                            else {
                                                // Any non-empty child of PropertiesTitle is appended
                                                // in document order, whatever the child's tag name.
                                                if (text != null && !text.equals("")) propertiesMap.add(text);
                                            }
                                        }
                                        else if (promotionFlag) {
                                            if (tagName.equals("Promotion")) {
                                                couponMap.put(tagName, promotionMap);
                                                promotionFlag = false;
                                            }
                                            else {
                                                if (text != null && !text.equals("")) promotionMap.put(tagName, text);
                                            }
                                        }
                                        else if (priceFlag) {
                                            if (tagName.equals("Prices")) {
                                                couponMap.put(tagName, pricesMap);
                                                priceFlag = false;
                                            }
                                            else if (tagName.equals("TicketoCouponPrice")) {
                                                // Adds the price entry that was just completed, for
                                                // example TicketoPriceType 2 with Entrances 1 gives
                                                // the map {TicketoPriceType=2, Entrances=1}.
                                                pricesMap.add(priceMap);
                                            }
                                            else {
                                                if (text != null && !text.equals("")) priceMap.put(tagName, text);
                                            }
                                        }
                                        else {
                                            // Plain coupon leaves such as CouponId or LocalId are
                                            // stored as text under their own tag name.
                                            if (text != null && !text.equals("")) couponMap.put(tagName, text);
                                        }
                                    }
                                    else if (tagName.equals("BagItems")) {
                                        myXMLData.put(tagName, bagItemsMap);
                                        bagItemFlag = false;
                                    }
                                    else if (bagItemFlag) {
                                        if (tagName.equals("BagItems")) {
                                            myXMLData.put(tagName, bagItemsMap);
                                            bagItemFlag = false;
                                        }
                                        else if (tagName.equals("Ticketo")) {
                                            // The finished Ticketo map is attached to the current
                                            // bag item, and later leaves of that BagItem go back
                                            // into bagitemsMap.
                                            bagitemsMap.put(tagName, ticketoMap);
                                            ticketoFlag = false;
                                        }
                                        else if (tagName.equals("BagItem")) {
                                            // Adds the completed bag item to the list that is
                                            // stored under BagItems in the result.
                                            bagItemsMap.add(bagitemsMap);
                                        }
                                        else if (ticketoFlag && text != null && !text.equals("")) {
                                            ticketoMap.put(tagName, text);
                                        }
                                        else {
                                            if (text != null && !text.equals("")) bagitemsMap.put(tagName, text);
                                        }
                                    }
                                    else if (statusFlag) {
                                        if (statusFlag && tagName.equals("Status")) {
                                            myXMLData.put(tagName, statusMap);
                                            statusFlag = false;
                                        }
                                        else {
                                            if (text != null && !text.equals("")) statusMap.put(tagName, text);
                                        }
                                    }
                                    else {
                                        // Leaves outside every container go straight into the
                                        // result under their tag name; if the same name occurs
                                        // twice, the later value replaces the earlier one.
                                        if (text != null && !text.equals("")) {
                                            myXMLData.put(tagName, text);
                                        }
                                    }
                                }
                                break;
                        }
                        eventType = xpp.next();
                    }
                    // Reached at END_DOCUMENT, and returned even when no Status was found, which
                    // onPostExecute then treats as an error.
                    return myXMLData;
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure while parsing, including a cast or a null tag name, gives null,
                    // and the caller reports the generic server error.
                    return null;
                }


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Reached only after a network or protocol exception was caught, so the caller
            // receives null.
            return null;
        }


        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            // Any exception raised while dismissing, including a failed cast of context, is
            // swallowed so that the callback below still runs.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                });
            } catch (Exception e) {}

            if (Constants.DEBUG && result != null) Log.d("APIConfirmCouponTicketo", result.toString());
            // Success needs the Status map's Success value to be exactly the String "true";
            // "True", a missing Status or a null result all take the error path.
            if (result != null && result.containsKey("Status") && "true".equals(((HashMap<String, Object>) result.get("Status")).get("Success"))) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIConfirmCouponTicketoOk(result);
                        }
                    }
                });
            }
            else {
                // The generic string is used unless the server returned a non-empty Status
                // Message, which then replaces it.
                String message = context.getString(R.string.ServerError);
                if (result != null && result.containsKey("Status") && ((HashMap<String, Object>) result.get("Status")).get("Message") != null && !((String) ((HashMap<String, Object>) result.get("Status")).get("Message")).equals(""))
                    message = ((HashMap<String, Object>) result.get("Status")).get("Message").toString();

                // The anonymous Runnable can only capture a final local, so the chosen message is
                // copied here.
                final String finalMsg = message;

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIConfirmCouponTicketoError(finalMsg);
                        }
                    }
                });
            }
        }
    }
}
