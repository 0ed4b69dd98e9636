package com.dradalor.airbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.gardalio.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.AirbiServers;
import standin.StandInServer;

/**
 * Example use of the WiFi SDK, under Robolectric against the stand-in servers: initialise the engine,
 * create or retrieve an account, start the WiFi service, print the status its listener receives, stop it.
 * Run: {@code mvn -B test -Dtest=AirbiExample}.
 */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class AirbiExample {

    @Test
    public void run() {
        AirbiServers.register(StandInServer.start());
        Application app = RuntimeEnvironment.getApplication();
        // The device is already connected to this network when the engine starts.
        simulateOperatorWifi(app, "Dradalor WiFi");

        // 1. initialise: reads res/raw/airbi_config.properties (app name, token, the operator's SSIDs)
        ABEngine engine = ABEngine.getInstance(app);
        System.out.println("init() = " + engine.init() + " (0 = ok)");

        // 2. create or retrieve the account of this user's unique code
        String code = "example-user";
        HashMap<String, String> info = new HashMap<>();
        info.put("name", "Ada");
        // One-element holder, because the anonymous listener cannot assign a local but can fill a
        // slot; it is filled on the main looper that await runs.
        UserAccount[] account = {null};
        engine.checkAndCreateNewAccount(code, info, new AccountManagementListener() {
            @Override public void onAccountCreated(UserAccount a) { System.out.println("account created: " + a); account[0] = a; }
            @Override public void onAccountRetrieved(UserAccount a) { System.out.println("account retrieved: " + a); account[0] = a; }
            @Override public void onAccountUpdated(UserAccount a) { }
            @Override public void onAccountSmsPendingCreated() { }
            // Thrown while await idles the looper, so an account error fails the test there and
            // then.
            @Override public void onAccountError(int c, String m) { throw new AssertionError("account error " + c + ": " + m); }
        });
        // From here on account[0] is non-null, or await has already failed.
        await(() -> account[0] != null);
        engine.saveUserCredential(account[0].getUsername(), account[0].getPassword(), account[0].getUnique_code());

        // 3. start the WiFi service and listen to its status
        CaligooWiFiStatusDescriptor[] status = {null};
        // The status holder is filled like account; the first status received ends the wait below.
        engine.addWiFiServiceStatusListener(new WiFiServiceStatusListener() {
            @Override public void onServiceStarted() { System.out.println("service started"); }
            @Override public void onServiceStopped() { System.out.println("service stopped"); }
            @Override public void onWiFiStatusChanged(CaligooWiFiStatusDescriptor s) { System.out.println("status: " + s); status[0] = s; }
        });
        engine.startABWiFiService(code, info);
        System.out.println("engine running: " + engine.isEngineRunning());
        await(() -> status[0] != null);   // the service's first report comes after 2 s

        // 4. stop it
        engine.stopABConnectivityService();
        System.out.println("engine running: " + engine.isEngineRunning());
    }

    /** Runs the main looper, where the engine's results arrive, until the condition holds (15 s at most). */
    private static void await(BooleanSupplier condition) {
        // The deadline is 15000 ms from now. The condition is checked first, so one that already
        // holds returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the main-looper tasks that are due now; results posted later wait for the next
            // turn.
            shadowOf(Looper.getMainLooper()).idle();
            // The 50 ms pause lets background work post its results. An interrupt fails the test.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Robolectric's device: WiFi on and connected to the given network. */
    @SuppressWarnings("deprecation")
    private static void simulateOperatorWifi(Application app, String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(wi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports TYPE_WIFI as CONNECTED and available (the true), with subtype 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
