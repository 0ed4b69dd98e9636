/*
 * Signs a user in to the ticketing web service with an access token by posting a form, then parses
 * the XML reply into one map from tag name to text. login builds the POST and enqueues it on a
 * shared OkHttp client, whose authenticator supplies Basic credentials when the server challenges
 * the request. The response handler calls Ok once GoogleLoginResponse closes, and Error in every
 * other case. The callbacks run on an OkHttp worker thread, not the main thread, and no loading
 * dialog is shown.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.util.Log;

import com.gardalio.helper.Constants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGoogleLogin {

    /**
     * Both methods run on an OkHttp background thread, so UI work must be posted to the main
     * thread. Error receives an exception message or an empty string.
     */
    public interface APIGoogleLoginCallback {
        public void onAPIGoogleLoginOk(HashMap<String,String> result);
        public void onAPIGoogleLoginError(String error);
    }

    private APIGoogleLoginCallback mFragmentCallback;
    protected Context context;

    /**
     * Static and rewritten by every login call with the same value.
     */
    private static String url = "";

    /**
     * Shared by all instances so that connections and threads are reused; the connect, write and
     * read timeouts are each 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credentials = Credentials.basic("YOUR_API_USER", "YOUR_API_PASSWORD");
                    return response.request().newBuilder()
                            .header("Authorization", credentials)
                            .build();
                }
            })
            .build();

    public APIGoogleLogin(Context context, APIGoogleLoginCallback mFragmentCallback) {
        this.context = context;
        this.mFragmentCallback = mFragmentCallback;
    }

    public void login(String accessToken) {

        url = "https://mobile.ticketing.example/iphone/WSC_Iphone.asmx/" +
                "_GoogleLogin";
        if(Constants.DEBUG) {
            Log.d("APIGoogleLogin", url);
        }


        Request.Builder http = new Request.Builder();

        FormBody.Builder body = new FormBody.Builder();

        // FormBody URL-encodes each field, so the token needs no escaping here.
        body.add("accessToken", accessToken);
        body.add("password", "");
        body.add("cons_indmer", "1");
        body.add("cons_procom", "1");
        http.post(body.build());

        http.url(url);

        try {
            // enqueue returns at once, and the methods below run later on an OkHttp thread.
            client.newCall(http.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Reports connection failures and timeouts with the exception's message.
                    if(mFragmentCallback != null) mFragmentCallback.onAPIGoogleLoginError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {

                        XmlPullParserFactory parserfactory = XmlPullParserFactory.newInstance();
                        XmlPullParser xpp = parserfactory.newPullParser();
                        // The body is parsed whatever the HTTP status is; string() reads it
                        // completely.
                        xpp.setInput(new StringReader(response.body().string()));
                        int eventType = xpp.getEventType();

                        HashMap<String,String> result = null;
                        String text = null;

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            String tagname = xpp.getName();

                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    // Resetting to an empty string means an element without text
                                    // is still stored, with an empty value.
                                    text = "";
                                    // Elements closing before this tag opens have no map and are
                                    // dropped.
                                    if (tagname.equals("GoogleLoginResponse")) {
                                        result = new HashMap<>();
                                    }
                                    break;

                                case XmlPullParser.END_TAG:
                                    if (tagname.equals("GoogleLoginResponse")) {
                                        // Example:
                                        // <GoogleLoginResponse><a>x</a><b/></GoogleLoginResponse>
                                        // delivers {a=x, b=}, and the return skips the trailing
                                        // error call.
                                        if(mFragmentCallback != null) mFragmentCallback.onAPIGoogleLoginOk(result);
                                        return;
                                    }
                                    else {
                                        if(result != null && tagname != null && text != null) {
                                            // A tag closing after children gets the last text
                                            // seen, and a repeated name overwrites the earlier
                                            // value.
                                            result.put(tagname, text);
                                        }
                                    }
                                    break;

                                case XmlPullParser.TEXT:
                                    text = xpp.getText();
                                    break;
                            }
                            eventType = xpp.next();
                        }

                        // Reached only when the document ends without a closing
                        // GoogleLoginResponse.
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGoogleLoginError("");

                    } catch (Exception e) {
                        // Covers both parser errors and failures while reading the body.
                        if(mFragmentCallback != null) mFragmentCallback.onAPIGoogleLoginError(e.getMessage());
                    }

                }
            });
        }
        catch(Exception e) {
            // Catches failures while building or enqueuing the request; network errors arrive
            // through onFailure instead.
            if(mFragmentCallback != null) mFragmentCallback.onAPIGoogleLoginError("");
        }

    }

}
