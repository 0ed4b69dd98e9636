/*
 * Builds a SOAP request that unlocks a coupon, sends it over HTTPS and hands the parsed reply back
 * to a caller. unlockCoupon reads the promo map from the application's MyStateManager and turns
 * its known keys into a nested cartTicketo element, with each value XML-escaped. It then stores
 * the endpoint in the static url field and starts an XMLParse task with the finished envelope. The
 * task shows a progress dialog, posts the envelope with a Basic auth header, and walks the reply
 * with a pull parser that rebuilds the Coupon, BagItems and Status sections as nested maps and
 * lists. onPostExecute dismisses the dialog and calls the Ok or the Error method of the callback,
 * chosen by Status/Success. The context must be an AppCompatActivity whose application object is a
 * DataManager, because the code casts to both.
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

/**
 * Holds only the context and the callback; each call to unlockCoupon starts its own background
 * task, so one instance can send several requests, and each gets its own callback call.
 */
public class APIUnlockCouponTicketo {


    /**
     * Used for the state manager lookup, the progress dialog, string resources and runOnUiThread,
     * so it must be an Activity (cast to AppCompatActivity) and not an application context.
     */
    protected Context context;
    /**
     * May be null; every call site checks it before use, so a null callback makes the request run
     * with no result delivered.
     */
    private APIUnlockCouponTicketoCallback mFragmentCallback;
    /**
     * Static, so it is shared by all instances: unlockCoupon writes it before starting the task,
     * and doInBackground reads it when the task runs.
     */
    private static String url = "";

    // Escapes a value for use as XML element content; null is passed through unchanged
    private static String escapeXml(Object value){
        // TextUtils.htmlEncode turns markup characters into entities, so a value such as A<B&C is
        // sent as A&lt;B&amp;C and cannot open or close an element in the envelope.
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    /**
     * For each request exactly one of these methods is called, on the UI thread: Ok with the whole
     * parsed reply map when Status/Success is "true", Error with a message otherwise, including
     * when the network call or parsing failed.
     */
    public interface APIUnlockCouponTicketoCallback {
        void onAPIUnlockCouponTicketoOk(HashMap<String, Object> obj);
        void onAPIUnlockCouponTicketoError(String errorMsg);
    }

    /**
     * Only stores its arguments; no request is built or sent until unlockCoupon is called.
     */
    public APIUnlockCouponTicketo(Context context, APIUnlockCouponTicketoCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    /**
     * Returns as soon as the task is started; the outcome arrives later through the callback.
     * sessionId is escaped like the map values, so a null session id is written as the text null.
     */
    public void unlockCoupon(String sessionId) {
        // The promo map is fetched again for every key below, so it is read from the state manager
        // at the moment the envelope is built, not copied.
        MyStateManager state = ((DataManager) context.getApplicationContext()).getStateManager();

        // Set on every call, before the task starts, because doInBackground posts to whatever this
        // static field holds when it runs.
        url = "https://mobile.ticketing.example/mobile/WSC_Iphone.asmx";

        if(Constants.DEBUG)
            Log.d("APIUnlockCouponTicketo", url);

        // The envelope is built by plain string concatenation in a fixed element order. A key that
        // is missing or null is left out entirely rather than written as an empty element.
        String soapMessage = "";
        soapMessage += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soapMessage += " <soap:Body>\n";
        soapMessage += "  <_unlockCouponTicketo xmlns=\"http://ticketing.example/\">\n";

        // The session id and every map value are XML-escaped before they are concatenated.
        soapMessage += "   <sessionID>"+escapeXml(sessionId)+"</sessionID>\n";
        soapMessage += "   <cartTicketo>\n";

        // Each top-level promo field is written only when the promo map exists and the key has a
        // non-null value, converted with toString. For example, a promo of {LocalId=12,
        // CouponId=null} produces only <LocalId>12</LocalId> at this level.
        if(state.getPromo() != null && state.getPromo().get("LocalId") != null) {
            soapMessage += "    <LocalId>" + escapeXml(state.getPromo().get("LocalId").toString()) + "</LocalId>\n";
        }
        if(state.getPromo() != null && state.getPromo().get("PerformanceId") != null) {
            soapMessage += "    <PerformanceId>" + escapeXml(state.getPromo().get("PerformanceId").toString()) + "</PerformanceId>\n";
        }
        if(state.getPromo() != null && state.getPromo().get("idPacchetto") != null) {
            soapMessage += "    <idPacchetto>" + escapeXml(state.getPromo().get("idPacchetto").toString()) + "</idPacchetto>\n";
        }
        if(state.getPromo() != null && state.getPromo().get("idTariffa") != null) {
            soapMessage += "    <idTariffa>" + escapeXml(state.getPromo().get("idTariffa").toString()) + "</idTariffa>\n";
        }
        if(state.getPromo() != null && state.getPromo().get("dataOra") != null) {
            soapMessage += "    <dataOra>" + escapeXml(state.getPromo().get("dataOra").toString()) + "</dataOra>\n";
        }
        if(state.getPromo() != null && state.getPromo().get("CouponId") != null) {
            soapMessage += "    <CouponId>" + escapeXml(state.getPromo().get("CouponId").toString()) + "</CouponId>\n";
        }
        // Coupon must be a HashMap, or the cast throws on the caller's thread before any task
        // starts. The <Coupon> wrapper is written whenever the key is present, so a coupon map
        // with none of the known keys still yields an empty <Coupon></Coupon> pair.
        if(state.getPromo() != null && state.getPromo().get("Coupon") != null) {
            HashMap coupon = (HashMap) state.getPromo().get("Coupon");
            soapMessage += "    <Coupon>\n";
            if(coupon != null && coupon.get("CouponId") != null) {
                soapMessage += "     <CouponId>" + escapeXml(coupon.get("CouponId").toString()) + "</CouponId>\n";
            }
            if(coupon != null && coupon.get("EventDate") != null) {
                soapMessage += "     <EventDate>" + escapeXml(coupon.get("EventDate").toString()) + "</EventDate>\n";
            }
            if(coupon != null && coupon.get("LocalId") != null) {
                soapMessage += "     <LocalId>" + escapeXml(coupon.get("LocalId").toString()) + "</LocalId>\n";
            }
            if(coupon != null && coupon.get("TransactionId") != null) {
                soapMessage += "     <TransactionId>" + escapeXml(coupon.get("TransactionId").toString()) + "</TransactionId>\n";
            }
            if(coupon != null && coupon.get("TitleId") != null) {
                soapMessage += "     <TitleId>" + escapeXml(coupon.get("TitleId").toString()) + "</TitleId>\n";
            }
            if(coupon != null && coupon.get("SessionId") != null) {
                soapMessage += "     <SessionId>" + escapeXml(coupon.get("SessionId").toString()) + "</SessionId>\n";
            }
            if(coupon != null && coupon.get("CustomerCharge") != null) {
                soapMessage += "     <CustomerCharge>" + escapeXml(coupon.get("CustomerCharge").toString()) + "</CustomerCharge>\n";
            }
            if(coupon != null && coupon.get("IsHoliday") != null) {
                soapMessage += "     <IsHoliday>" + escapeXml(coupon.get("IsHoliday").toString()) + "</IsHoliday>\n";
            }
            if(coupon != null && coupon.get("Mode") != null) {
                soapMessage += "     <Mode>" + escapeXml(coupon.get("Mode").toString()) + "</Mode>\n";
            }
            if(coupon != null && coupon.get("Channel") != null) {
                soapMessage += "     <Channel>" + escapeXml(coupon.get("Channel").toString()) + "</Channel>\n";
            }
            // PropertiesTitle must be a List; each element is cast to String and written as its
            // own <string> child, in list order. An empty list yields an empty wrapper.
            if(coupon != null && coupon.get("PropertiesTitle") != null) {
                List propertiesTitle = (List) coupon.get("PropertiesTitle");
                soapMessage += "     <PropertiesTitle>\n";
                for(int i = 0; i < propertiesTitle.size(); i++) {
                    soapMessage += "       <string>" + escapeXml((String) propertiesTitle.get(i)) + "</string>\n";
                }
                soapMessage += "     </PropertiesTitle>\n";
            }
            // Promotion values are cast to String before escaping, so a non-String value here
            // throws a ClassCastException instead of being converted the way the other coupon
            // fields are.
            if(coupon != null && coupon.get("Promotion") != null) {
                HashMap promotion = (HashMap) coupon.get("Promotion");
                soapMessage += "     <Promotion>\n";
                if(promotion != null && promotion.get("PromotionId") != null) {
                    soapMessage += "       <PromotionId>" + escapeXml(((String) promotion.get("PromotionId")).toString()) + "</PromotionId>\n";
                }
                if(promotion != null && promotion.get("Caption") != null) {
                    soapMessage += "       <Caption>" + escapeXml(((String) promotion.get("Caption")).toString()) + "</Caption>\n";
                }
                if(promotion != null && promotion.get("Description") != null) {
                    soapMessage += "       <Description>" + escapeXml(((String) promotion.get("Description")).toString()) + "</Description>\n";
                }
                if(promotion != null && promotion.get("Note") != null) {
                    soapMessage += "       <Note>" + escapeXml(((String) promotion.get("Note")).toString()) + "</Note>\n";
                }
                soapMessage += "     </Promotion>\n";
            }

            if(coupon != null && coupon.get("AvailableUses") != null) {
                soapMessage += "     <AvailableUses>" + escapeXml(coupon.get("AvailableUses").toString()) + "</AvailableUses>\n";
            }

            // Prices must be a List of HashMaps; each entry becomes one TicketoCouponPrice with up
            // to two children, both cast to String. Entries are written in list order, so two
            // prices give two TicketoCouponPrice elements.
            if(coupon != null && coupon.get("Prices") != null) {
                List prices = (List) coupon.get("Prices");
                soapMessage += "     <Prices>\n";
                for(int j = 0; j < prices.size(); j++) {
                    soapMessage += "      <TicketoCouponPrice>\n";
                    if(((HashMap) prices.get(j)).get("TicketoPriceType") != null) {
                        soapMessage += "        <TicketoPriceType>" + escapeXml((String) ((HashMap) prices.get(j)).get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    }
                    if(((HashMap) prices.get(j)).get("Entrances") != null) {
                        soapMessage += "        <Entrances>" + escapeXml((String) ((HashMap) prices.get(j)).get("Entrances")) + "</Entrances>\n";
                    }
                    soapMessage += "      </TicketoCouponPrice>\n";
                }
                soapMessage += "     </Prices>\n";
            }
            soapMessage += "    </Coupon>\n";
        }
        // BagItems must be a List of HashMaps. Unlike the coupon fields, their values are passed
        // to escapeXml as plain Objects, so numbers or booleans are accepted and written with
        // toString.
        if(state.getPromo() != null && state.getPromo().get("BagItems") != null) {
            List bagItems = (List) state.getPromo().get("BagItems");
            soapMessage += "    <BagItems>\n";
            for(int i = 0; i < bagItems.size(); i++) {
                soapMessage += "     <BagItem>\n";
                if(((HashMap) bagItems.get(i)).get("PriceId") != null) {
                    soapMessage += "        <PriceId>" + escapeXml(((HashMap) bagItems.get(i)).get("PriceId")) + "</PriceId>\n";
                }
                if(((HashMap) bagItems.get(i)).get("SectorId") != null) {
                    soapMessage += "        <SectorId>" + escapeXml(((HashMap) bagItems.get(i)).get("SectorId")) + "</SectorId>\n";
                }
                if(((HashMap) bagItems.get(i)).get("SeatId") != null) {
                    soapMessage += "        <SeatId>" + escapeXml(((HashMap) bagItems.get(i)).get("SeatId")) + "</SeatId>\n";
                }
                if(((HashMap) bagItems.get(i)).get("PriceType") != null) {
                    soapMessage += "        <PriceType>" + escapeXml(((HashMap) bagItems.get(i)).get("PriceType")) + "</PriceType>\n";
                }
                if(((HashMap) bagItems.get(i)).get("PriceTypeDescription") != null) {
                    soapMessage += "        <PriceTypeDescription>" + escapeXml(((HashMap) bagItems.get(i)).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                }
                if(((HashMap) bagItems.get(i)).get("SkinCredentials") != null) {
                    soapMessage += "        <SkinCredentials>" + escapeXml(((HashMap) bagItems.get(i)).get("SkinCredentials")) + "</SkinCredentials>\n";
                }
                if(((HashMap) bagItems.get(i)).get("ProductId") != null) {
                    soapMessage += "        <ProductId>" + escapeXml(((HashMap) bagItems.get(i)).get("ProductId")) + "</ProductId>\n";
                }
                if(((HashMap) bagItems.get(i)).get("Key") != null) {
                    soapMessage += "        <Key>" + escapeXml(((HashMap) bagItems.get(i)).get("Key")) + "</Key>\n";
                }
                // The nested Ticketo map of a bag item is written as its own element after the
                // item's plain fields, with each of its known keys emitted only when non-null.
                if(((HashMap) bagItems.get(i)).get("Ticketo") != null) {
                    HashMap ticketo = (HashMap) ((HashMap) bagItems.get(i)).get("Ticketo");
                    soapMessage += "      <Ticketo>\n";
                    if(ticketo != null && ticketo.get("LocalId") != null) {
                        soapMessage += "         <LocalId>" + escapeXml(ticketo.get("LocalId")) + "</LocalId>\n";
                    }
                    if(ticketo != null && ticketo.get("PerformanceId") != null) {
                        soapMessage += "         <PerformanceId>" + escapeXml(ticketo.get("PerformanceId")) + "</PerformanceId>\n";
                    }
                    if(ticketo != null && ticketo.get("CouponId") != null) {
                        soapMessage += "         <CouponId>" + escapeXml(ticketo.get("CouponId")) + "</CouponId>\n";
                    }
                    if(ticketo != null && ticketo.get("PriceId") != null) {
                        soapMessage += "         <PriceId>" + escapeXml(ticketo.get("PriceId")) + "</PriceId>\n";
                    }
                    if(ticketo != null && ticketo.get("PriceDescription") != null) {
                        soapMessage += "         <PriceDescription>" + escapeXml(ticketo.get("PriceDescription")) + "</PriceDescription>\n";
                    }
                    if(ticketo != null && ticketo.get("TicketoPriceType") != null) {
                        soapMessage += "         <TicketoPriceType>" + escapeXml(ticketo.get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    }
                    if(ticketo != null && ticketo.get("PriceType") != null) {
                        soapMessage += "         <PriceType>" + escapeXml(ticketo.get("PriceType")) + "</PriceType>\n";
                    }
                    if(ticketo != null && ticketo.get("PriceTypeDescription") != null) {
                        soapMessage += "         <PriceTypeDescription>" + escapeXml(ticketo.get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                    }
                    if(ticketo != null && ticketo.get("CustomerCharge") != null) {
                        soapMessage += "         <CustomerCharge>" + escapeXml(ticketo.get("CustomerCharge")) + "</CustomerCharge>\n";
                    }
                    if(ticketo != null && ticketo.get("GroupSaleId") != null) {
                        soapMessage += "         <GroupSaleId>" + escapeXml(ticketo.get("GroupSaleId")) + "</GroupSaleId>\n";
                    }
                    if(ticketo != null && ticketo.get("NetPrice") != null) {
                        soapMessage += "         <NetPrice>" + escapeXml(ticketo.get("NetPrice")) + "</NetPrice>\n";
                    }
                    if(ticketo != null && ticketo.get("ExtraPrice") != null) {
                        soapMessage += "         <ExtraPrice>" + escapeXml(ticketo.get("ExtraPrice")) + "</ExtraPrice>\n";
                    }
                    if(ticketo != null && ticketo.get("Token") != null) {
                        soapMessage += "         <Token>" + escapeXml(ticketo.get("Token")) + "</Token>\n";
                    }
                    soapMessage += "      </Ticketo>\n";
                }
                soapMessage += "     </BagItem>\n";
            }
            soapMessage += "    </BagItems>\n";
        }
        // The closing tags mirror the opening ones in reverse order, which keeps the envelope well
        // formed whichever optional sections were written above.
        soapMessage += "   </cartTicketo>\n";
        soapMessage += "  </_unlockCouponTicketo>\n";
        soapMessage += " </soap:Body>\n";
        soapMessage += "</soap:Envelope>\n";

        // The envelope goes in through the constructor, not through execute's varargs, which
        // doInBackground ignores.
        new XMLParse(soapMessage).execute();
    }

    /**
     * Posts one envelope off the UI thread and returns the parsed reply as a map, or null when the
     * request or the parsing fails. onPreExecute and onPostExecute run on the UI thread around it.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {

        /**
         * Set once in the constructor and only read in doInBackground.
         */
        private String soapMessage = "";
        /**
         * Created in onPreExecute and dismissed in onPostExecute. It belongs to this task only, so
         * overlapping requests each show their own dialog.
         */
        private ProgressDialog pDialog;

        public XMLParse(String soapMessage) {
            this.soapMessage = soapMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // pDialog is always null for a new task, so a dialog is created and shown once per
            // request. It is not cancelable, so it stays up until onPostExecute dismisses it.
            if(pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Returns null on any failure. On success it returns a map whose Coupon, BagItems and
         * Status entries hold nested maps and lists, and whose other entries hold leaf text.
         */
        @Override
        protected HashMap<String, Object> doInBackground(String... strings) {
            // Coupon, Promotion, Status, PropertiesTitle, Prices and BagItems are single instances
            // filled across the whole parse, so repeated sections in one reply are merged into the
            // same object. TicketoCouponPrice, BagItem and Ticketo are replaced at each start tag,
            // so each list entry is a distinct map.
            HashMap<String, Object> _unlockCouponTicketoResponse = new HashMap<>();
            HashMap<String, Object> Coupon = new HashMap<>();
            HashMap<String, String> Promotion = new HashMap<>();
            HashMap<String, String> TicketoCouponPrice = new HashMap<>();
            HashMap<String, Object> BagItem = new HashMap<>();
            HashMap<String, String> Ticketo = new HashMap<>();
            HashMap<String, String> Status = new HashMap<>();

            List<String> PropertiesTitle = new ArrayList<>();
            List<HashMap<String, String>> Prices = new ArrayList<>();
            List<HashMap<String, Object>> BagItems = new ArrayList<>();

            // Both limits are 30000 ms, that is 30 seconds to connect and up to 30 seconds of
            // silence while reading.
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                // The default value is zero, that means the timeout is not used.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                // A new client is created for each request with the timeouts above; nothing is
                // pooled between tasks.
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);

                // BasicScheme.authenticate builds the Authorization header from the credentials,
                // encoded as UTF-8; the false argument makes it a server header rather than a
                // proxy header.
                httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("USERNAME", "PASSWORD"), "UTF-8", false));
                httpPost.setEntity(new StringEntity(soapMessage, "UTF-8"));
                // The SOAPAction value is the body's namespace followed by the operation element
                // name, _unlockCouponTicketo, so both must change together.
                httpPost.addHeader("SOAPAction", "http://ticketing.example/_unlockCouponTicketo");
                httpPost.addHeader("Content-Type", "text/xml");

                HttpResponse response = client.execute(httpPost);
                // The body is read whatever the HTTP status; a reply without Status/Success equal
                // to "true" ends in the error callback.
                String responseXML = EntityUtils.toString(response.getEntity());

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(responseXML));
                    int eventType = xpp.getEventType();

                    // currentTag holds the text of the most recent TEXT event. It is reset to ""
                    // at every start tag but not at end tags, so a closing wrapper tag sees
                    // whatever text came last, such as whitespace or its last child's text.
                    String currentTag = null;
                    // These flags record which section the parser is in. They are set on a
                    // section's start tag and cleared on its end tag, and the END_TAG branch uses
                    // them to decide which map or list receives a value.
                    boolean insideCoupon = false, insidePropertiesTitle = false, insidePromotion = false, insidePrices = false, insideBagItems = false, insideStatus = false, insideTicketo = false;

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName returns null for TEXT and document events; the START_TAG branch
                        // relies on start tags always having a name, and the END_TAG branch checks
                        // id for null.
                        String id = xpp.getName();

                        switch (eventType){
                            case XmlPullParser.START_TAG:
                                currentTag = "";
                                // Coupon and BagItems are matched wherever they appear, while the
                                // inner sections are matched only once their parent flag is set.
                                if(id.equals("Coupon")){
                                    insideCoupon = true;
                                } else if(insideCoupon && id.equals("PropertiesTitle")) {
                                    insidePropertiesTitle = true;
                                } else if(insideCoupon && id.equals("Promotion")) {
                                    insidePromotion = true;
                                } else if(insideCoupon && id.equals("Prices")) {
                                    insidePrices = true;
                                } else if(insideCoupon && insidePrices && id.equals("TicketoCouponPrice")) {
                                    // A new map per price entry, so each Prices element is a
                                    // separate map filled by the leaf end tags that follow.
                                    TicketoCouponPrice = new HashMap<>();
                                } else if(id.equals("BagItems")) {
                                    insideBagItems = true;
                                } else if(insideBagItems && id.equals("BagItem")) {
                                    BagItem = new HashMap<>();
                                } else if(insideBagItems && id.equals("Ticketo")) {
                                    insideTicketo = true;
                                    Ticketo = new HashMap<>();
                                } else if(id.equals("Status")) {
                                    insideStatus = true;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if(currentTag != null && id != null) {
                                    // End tags are dispatched in order: Coupon itself, then
                                    // anything inside Coupon, then BagItems, then anything inside
                                    // BagItems, then Status, and finally top-level leaves.
                                    if (id.equals("Coupon")) {
                                        _unlockCouponTicketoResponse.put(id, Coupon);
                                        insideCoupon = false;
                                    } else if (insideCoupon) {
                                        // The sub-section flags are checked in a fixed order, insidePropertiesTitle
                                        // before insidePromotion before insidePrices; only one is expected to be set at a
                                        // time because each is cleared on its own closing tag.
                                        if(insidePropertiesTitle){
                                            if (id.equals("PropertiesTitle")) {
                                                Coupon.put(id, PropertiesTitle);
                                                insidePropertiesTitle = false;
                                            } else if (currentTag != null && !currentTag.equals("")) {
                                                // Every closing child of PropertiesTitle that has
                                                // text is added, whatever its name. For example,
                                                // <string>A</string><string>B</string> gives the
                                                // list [A, B].
                                                PropertiesTitle.add(currentTag);
                                            }
                                        } else if(insidePromotion){
                                            if (id.equals("Promotion")) {
                                                Coupon.put(id, Promotion);
                                                insidePromotion = false;
                                            } else if (currentTag != null && !currentTag.equals("")) {
                                                Promotion.put(id, currentTag);
                                            }
                                        } else if(insidePrices){
                                            if (id.equals("Prices")) {
                                                Coupon.put(id, Prices);
                                                insidePrices = false;
                                            } else if (id.equals("TicketoCouponPrice")) {
                                                // The price map was created at the matching start
                                                // tag and filled by its leaf end tags, so it is
                                                // complete when it is added here.
                                                Prices.add(TicketoCouponPrice);
                                            } else if (currentTag != null && !currentTag.equals("")) {
                                                TicketoCouponPrice.put(id, currentTag);
                                            }
                                        } else {
                                            if (currentTag != null && !currentTag.equals("")) {
                                                // A leaf directly under Coupon with non-empty text
                                                // is stored as a String under its tag name, for
                                                // example <AvailableUses>3</AvailableUses> gives
                                                // Coupon.put("AvailableUses", "3").
                                                Coupon.put(id, currentTag);
                                            }
                                        }
                                    } else if(id.equals("BagItems")) {
                                        _unlockCouponTicketoResponse.put(id, BagItems);
                                        insideBagItems = false;
                                    } else if(insideBagItems){
                                        if(insideBagItems && id.equals("BagItems")){
                                            _unlockCouponTicketoResponse.put(id, BagItems);
                                            insideBagItems = false;
                                        } else if(insideBagItems && id.equals("Ticketo")){
                                            // The Ticketo map is attached to the bag item that is
                                            // open at that moment, and the flag is cleared so that
                                            // later leaves go to the bag item again.
                                            BagItem.put(id, Ticketo);
                                            insideTicketo = false;
                                        } else if(insideBagItems && id.equals("BagItem")){
                                            // The bag item is added when it closes; BagItem was
                                            // replaced at its start tag, so items do not share a
                                            // map.
                                            BagItems.add(BagItem);
                                        } else if(insideTicketo){
                                            if (currentTag != null && !currentTag.equals("")) {
                                                Ticketo.put(id, currentTag);
                                            }
                                        } else {
                                            if (currentTag != null && !currentTag.equals("")) {
                                                BagItem.put(id, currentTag);
                                            }
                                        }
                                    } else if(insideStatus){
                                        if(insideStatus && id.equals("Status")){
                                            // The whole Status map, with leaves such as Success
                                            // and Message stored as strings, goes into the result
                                            // under the key Status, where onPostExecute looks for
                                            // it.
                                            _unlockCouponTicketoResponse.put(id, Status);
                                            insideStatus = false;
                                        } else {
                                            if (currentTag != null && !currentTag.equals("")) {
                                                Status.put(id, currentTag);
                                            }
                                        }
                                    } else {
                                        if (currentTag != null && !currentTag.equals("")) {
                                            // Any other leaf with text lands at the top level of
                                            // the result, for example <Foo>bar</Foo> gives
                                            // put("Foo", "bar").
                                            _unlockCouponTicketoResponse.put(id, currentTag);
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // The raw text is kept unchanged, including whitespace, and is
                                // used by the next end tag.
                                currentTag = xpp.getText();
                                break;
                        }

                        eventType = xpp.next();
                    }

                    return _unlockCouponTicketoResponse;
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            } catch(ClientProtocolException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> result) {
            // The dismissal is queued first, so the dialog is gone before the callback runs.
            // onPostExecute already runs on the UI thread, so runOnUiThread executes the runnable
            // at once, and any exception it throws here is ignored.
            try {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                });
            } catch (Exception ex) {
            }

            // Logs the parsed map only in debug builds, and only when the request produced one.
            if(Constants.DEBUG && result != null)
                Log.d("APIUnlockCouponTicketo", result.toString());

            // Success requires Status/Success to equal "true" exactly. A Status without Success
            // goes to the error branch.
            if (result != null && result.containsKey("Status") && "true".equals(((HashMap<String, Object>) result.get("Status")).get("Success"))) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            // The callback receives the whole parsed map, so it can read Coupon,
                            // BagItems and Status, or any top-level leaf, by tag name.
                            mFragmentCallback.onAPIUnlockCouponTicketoOk(result);
                        }
                    }
                });
            } else {
                // The generic resource message is kept unless Status carries a non-empty Message.
                // A null result from a failed request gives ServerError, while Status
                // {Success=false, Message=Coupon expired} gives "Coupon expired".
                String errorMsg = context.getString(R.string.ServerError);

                // Message is cast to String for the empty check, which holds because every leaf
                // stored by the parser is a String.
                if(result != null && result.containsKey("Status") && ((HashMap<String, Object>) result.get("Status")).get("Message") != null &&  !((String) ((HashMap<String, Object>) result.get("Status")).get("Message")).equals("") ) {
                    errorMsg = ((HashMap<String, Object>) result.get("Status")).get("Message").toString();
                }

                // The anonymous Runnable can only capture a final local, so the chosen message is
                // copied into one.
                final String finalMsg = errorMsg;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIUnlockCouponTicketoError(finalMsg);
                        }
                    }
                });
            }
        }
    }
}
