/*
 * Sets up process-wide services when the app starts: multidex before onCreate, then the Facebook
 * SDK, Fresco over an OkHttp client that adds basic auth, and OneSignal push with device tags. It
 * owns the single MyStateManager that screens reach through getStateManager. An opened push
 * becomes an intent for MainActivity whose data URI names a cinema, film or film page.
 */
package com.gardalio.helper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Base64;
import android.util.Log;

import com.gardalio.webtic2.MainActivity;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager extends Application {

    /**
     * Created with the application, so one instance lasts the whole process and is shared by all
     * callers of getStateManager.
     */
    private MyStateManager myStateManager = new MyStateManager();

    private static final String PROPERTY_ID = "UA-XXXXXXXX-"+Constants.TrackId;

    public MyStateManager getStateManager() {
        return myStateManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Installed before onCreate so that classes in secondary dex files can load later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        //Facebook Initialization
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String credentials = Constants.ApiAuthUser + ":" + Constants.ApiAuthPass;
        // For example, user "u" and password "p" give "Basic dTpw"; NO_WRAP keeps the value on one
        // line, as a header requires.
        final String basic =
                "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Authorization", basic);
                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                });
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory
                .newBuilder(getApplicationContext(), httpClient.build()).build());
        String version = "" + android.os.Build.VERSION.SDK_INT;
        String model = "" + Build.MODEL.toString();
        try {
                // Tags language, SDK level, model and the state manager's id; any exception here
                // is only logged, so the app still starts.
                OneSignal.startInit(this).setNotificationOpenedHandler(new ExampleNotificationOpenedHandler()).init();
                OneSignal.sendTag("language", getResources().getConfiguration().locale.getLanguage());
                OneSignal.sendTag("sdk", version);
                OneSignal.sendTag("devicemodel", model);
                OneSignal.sendTag("udid", myStateManager.GetUdid(this));
            }
        catch (Exception e)
        {
            Log.w("ONESIGNAL", "ERROR");
        }
    }

    public static String getYouTubeId(String youTubeUrl) {
        String pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {


        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String launchURL = result.notification.payload.launchURL;

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            // Only the first key present among cinema, film and schedafilm sets the data URI,
            // which has no scheme. For example, cinema 12 gives "://cinema/12"; a JSONException
            // leaves the data unset.
            if (data != null) {
                if (data.has("cinema")) {
                    try { // JSON Exception
                        intent.setData(Uri.parse("://cinema/" + data.getString("cinema")));
                    } catch (JSONException e) {

                    }
                } else if (data.has("film")) {
                    try { // JSON Exception
                        intent.setData(Uri.parse("://film/" + data.getString("film")));
                    } catch (JSONException e) {

                    }
                } else if (data.has("schedafilm")) {
                    try { // JSON Exception
                        intent.setData(Uri.parse("://schedafilm/" + data.getString("schedafilm")));
                    } catch (JSONException e) {

                    }
                }
            }
            if (launchURL != null)
                intent.putExtra("launchUrl", launchURL);
            // NEW_TASK is required when starting from the application context; with CLEAR_TASK the
            // old activity stack is removed before MainActivity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
