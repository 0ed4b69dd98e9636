/*
 * Drives the app's push-notification and ad paths under Robolectric. open builds a OneSignal
 * "opened" result and passes it to the handler registered on OneSignal's init builder, then
 * returns the activity intent that handler started. startApp launches a fresh MainActivity with
 * such an intent, while deliver hands it to the running activity through newIntent. The tests then
 * step the main looper until the requested screen appears, and check whether the pending flags in
 * MyStateManager were cleared or, when nothing matched, stay set. The last two tests call the
 * banner's failure listener and the interstitial custom event directly.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gardalio.AppTestCase;
import com.gardalio.helper.GADCustomMenoka;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.thefinestartist.finestwebview.FinestWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 (a push opened) and 15 (banners, the interstitial custom event). */
public class PushAdsJobsTest extends AppTestCase {

    /**
     * Plays OneSignal: opens a notification through the handler DataManager gave
     * OneSignal.startInit(...).setNotificationOpenedHandler(...), read where OneSignal itself reads it
     * (the init builder's mNotificationOpenedHandler); returns the intent the handler started.
     */
    private Intent open(String key, String id, String launchUrl) throws Exception {
        // The result is a plain Opened action; additionalData carries one key/id pair, or is null
        // when key is null, so a URL-only push carries no data at all.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = key == null ? null : new JSONObject().put(key, id);
        result.notification.payload.launchURL = launchUrl;
        // The handler sits in a private field of the init builder, so reflection reads it; if no
        // handler has been registered, the cast call below throws a NullPointerException.
        Object builder = OneSignal.getCurrentOrNewInitBuilder();
        Field handler = builder.getClass().getDeclaredField("mNotificationOpenedHandler");
        handler.setAccessible(true);
        ((OneSignal.NotificationOpenedHandler) handler.get(builder)).notificationOpened(result);
        // The handler starts the activity from the application, so the intent is read from the
        // application's shadow; starting an activity outside an activity context needs
        // FLAG_ACTIVITY_NEW_TASK, and the assertion checks it was set.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    /** The app started by the notification. */
    private void startApp(Intent intent) {
        // setup() runs create, start and resume, so the notification intent is handled as the
        // launch intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** The notification opened while the app runs. */
    private void deliver(Intent intent) {
        // newIntent reaches the running activity's onNewIntent, which is the path for a
        // notification tapped while the app is already open.
        controller.newIntent(intent);
        idle();
    }

    /**
     * Waits, one main-looper task at a time, for a cinema sheet on top and checks the cinema it opened
     * for: in this build the sheet's own call then brings the single cinema in its place.
     */
    private void waitForSheetOf(String cinema) throws InterruptedException {
        // The wait is limited to 15 s. An idle looper sleeps 10 ms so background replies can post;
        // otherwise it runs exactly one task, so top() is re-checked after each task and the loop
        // stops as soon as the sheet appears, before later queued tasks replace it.
        long end = System.currentTimeMillis() + 15000;
        while (!(top() instanceof SchedaCinemaFragment) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue("no cinema sheet opened", top() instanceof SchedaCinemaFragment);
        assertEquals(cinema, text(R.id.nome));
    }

    /**
     * Pairs alternating arguments: map("a", "1", "b", "2") gives {a=1, b=2}. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void pushedFilmOpensItsShowtimes() throws Exception {
        startApp(open("film", "101", null));
        waitForScreen(OrariFragment.class);
        waitForText("21:00");
        assertTrue(shows("IL GRANDE VIAGGIO") && shows("18:00"));
        // showFilm back to false means the pending film request was consumed once its showtimes
        // were shown.
        assertFalse(MyStateManager.showFilm);
    }

    /** SingleCinema is final here: the request is followed as the multi-cinema hub and its list follow it. */
    @Test
    public void pushedCinemaOpensThatCinema() throws Exception {
        startApp();
        deliver(open("cinema", "3561", null));
        // The cinema push while running switches to tab 1, the cinema tab.
        assertEquals(1, activity.mTabHost.getCurrentTab());
        // with a favourite the hub opens on Favourites, unless a cinema is asked for
        state().addPreferiti(activity, map("id_cinema", "3560", "cinema", "CINEMA DEMO", "indirizzo", "VIA ROMA 1",
                "citta", "SARZANA", "provincia", "SP", "latitudine", "44.1136", "longitudine", "9.9601"));
        // The hub is pushed after a favourite was added, so it would normally open on Favourites;
        // reaching cinema 3561's sheet shows the pending request wins.
        push(new CinemaFragment(), false); // the cinema tab's root in a multi-cinema build
        waitForSheetOf("Cinema Demo Due");
        assertFalse(MyStateManager.showCinema);
    }

    @Test
    public void pushedUrlOpensInAWebView() throws Exception {
        startApp(open(null, null, "https://www.cinemademo.example/promo"));
        // A push with only a launch URL makes the activity start the web-view activity with that
        // exact URL.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.cinemademo.example/promo", loadedUrl(FinestWebView.FinestWebViewActivity.class, web));
    }

    /** By number on id_cinema / iCodFilm, otherwise by name ignoring case (a film also by its hash); no match stays pending. */
    @Test
    public void deepLinkIdsMatchByNumberOrByName() throws Exception {
        startApp();
        MyStateManager.showCinema = true;
        // A lower-case name is given, so the sheet opening shows the name match ignores case.
        MyStateManager.showCinemaId = "cinema demo due";
        push(new CinemaListFragment(), true);
        waitForSheetOf("Cinema Demo Due");
        MyStateManager.showCinema = true;
        // "3562" matches no listed cinema, so the list stays on top and showCinema stays true.
        MyStateManager.showCinemaId = "3562";
        push(new CinemaListFragment(), true);
        waitForText("Cinema Demo Due");
        assertTrue(top() instanceof CinemaListFragment && MyStateManager.showCinema);
        deliver(open("schedafilm", "102", null));
        waitForScreen(SchedaFilmFragment.class);
        waitForText("LA CASA SUL LAGO");
        assertEquals("102", state().getCurFilm().get("iCodFilm"));
        // The same film is looked up by its hash form, and the assertion expects film 103.
        deliver(open("schedafilm", "A1B2C3D4E5F60103", null));
        waitForScreen(SchedaFilmFragment.class);
        assertEquals("103", state().getCurFilm().get("iCodFilm"));
        deliver(open("schedafilm", "la casa sul lago", null));
        waitForScreen(SchedaFilmFragment.class);
        assertEquals("102", state().getCurFilm().get("iCodFilm"));
        // Unknown film 999 leaves showFilm set and the film list on top, where the upcoming title
        // is shown.
        deliver(open("film", "999", null));
        waitForText("ARRIVA DOMANI");
        assertTrue(MyStateManager.showFilm && top() instanceof FilmFragment);
    }

    @Test
    public void bannerFailingLeavesTheContentBelowTheTabsDownToTheBottom() {
        startApp();
        Fragment films = top();
        FrameLayout content = (FrameLayout) films.getView().findViewById(R.id.realtabcontent);
        ((AdView) films.getView().findViewById(R.id.adView)).getAdListener().onAdFailedToLoad(0);
        RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) content.getLayoutParams();
        // After the failure the content sits one pixel below the tab bar with no bottom margin, so
        // the banner's space is handed back.
        assertEquals(activity.mTabHost.getTabWidget().getHeight() + 1, margins.topMargin);
        assertEquals(0, margins.bottomMargin);
    }

    @Test
    public void interstitialLoadsTheStandInsAdAndPlaysItsTrailer() {
        startApp();
        final List<String> events = new ArrayList<>();
        // The listener records each callback in arrival order, so the assertion can demand exactly
        // one "loaded" before the ad is shown; "101" is passed as the custom event's server
        // parameter.
        GADCustomMenoka ad = new GADCustomMenoka();
        ad.requestInterstitialAd(activity, new CustomEventInterstitialListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(int error) { events.add("failed " + error); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdLeftApplication() { events.add("left"); }
        }, "101", null, null);
        // Loading is asynchronous, so this waits for the first callback.
        waitFor(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
        // Showing the ad starts the trailer activity with a youtube type and a video id; loadedUrl
        // then checks the embed URL, with autoplay, that the trailer activity builds from that id.
        ad.showInterstitial();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals("youtube", trailer.getStringExtra("type"));
        assertEquals("StandIn0101", trailer.getStringExtra("url"));
        assertEquals("https://www.youtube.com/embed/StandIn0101?autoplay=1", loadedUrl(TrailerActivity.class, trailer));
    }
}
