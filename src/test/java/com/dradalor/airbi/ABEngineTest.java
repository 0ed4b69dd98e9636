package com.dradalor.airbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.storage.ABDBManager;
import com.gardalio.AppTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.AirbiServers;
import standin.StandInServer;

/** The WiFi SDK's jobs, through ABEngine, against the stand-in servers (standin.AirbiServers). */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class ABEngineTest {

    private Application app;
    private ABEngine engine;

    @Before
    public void setUp() throws Exception {
        // register hands the running servers to the SDK and reset clears what the last test left
        // on them; tests that add handlers call StandInServer.start() again to reach the same
        // servers.
        AirbiServers.register(StandInServer.start());
        AirbiServers.reset();
        // Before getInstance, so the engine is built on this test's Application.
        forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        engine = ABEngine.getInstance(app);
        assertEquals(ABEngine.AB_ENGINE_INIT_CODE_OK, engine.init());
    }

    @After
    public void tearDown() throws Exception {
        // Stops the service so it does not keep running into the next test.
        engine.stopABConnectivityService();
        forgetSingletons();
    }

    /** The SDK's singletons keep the first Context: each test (and a later class) gets its own. */
    private static void forgetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ABEngine.class, ABConfigUtilities.class, ABDBManager.class}) {
            // Each class must keep its singleton in a static field named instance; a rename fails
            // every test here.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // ------------------------------------------------------------ accounts

    @Test
    public void accountIsCreatedRetrievedAndUpdated() {
        Rec created = new Rec();
        // A non-ASCII name checks that additional info keeps its characters through the server.
        engine.createNewUserAccount("user-1", info("name", "Nicolò"), created);
        UserAccount ua = created.await("created");
        assertEquals("user-1", ua.getUnique_code());
        assertNotNull(ua.getUsername());

        Rec retrieved = new Rec();
        engine.retrieveUserAccountWithAdditionalInfo("user-1", retrieved);
        UserAccount got = retrieved.await("retrieved");
        assertEquals(ua.getPassword(), got.getPassword());
        assertEquals("Nicolò", got.getAdditional_info().get("name"));

        got.getAdditional_info().put("city", "Milano");
        Rec updated = new Rec();
        engine.updateUserAccount(got, updated);
        assertEquals("Milano", updated.await("updated").getAdditional_info().get("city"));

        // Retrieved again, so the change is shown to be stored by the server, not only echoed by
        // the update.
        Rec again = new Rec();
        engine.retrieveUserAccountWithAdditionalInfo("user-1", again);
        assertEquals("Milano", again.await("retrieved").getAdditional_info().get("city"));
    }

    @Test
    public void checkAndCreateCreatesThenRetrieves() {
        Rec first = new Rec();
        engine.checkAndCreateNewAccount("user-2", info("name", "Bea"), first);
        String username = first.await("created").getUsername();

        Rec second = new Rec();
        // A second call with a known code retrieves instead of creating, and yields the same
        // username.
        engine.checkAndCreateNewAccount("user-2", info("name", "Bea"), second);
        assertEquals(username, second.await("retrieved").getUsername());
    }

    @Test
    public void checkAndCreateThatGetsNoAccountLeavesALaterRetrieveAlone() {
        HttpServer https = StandInServer.start().httpsServer();
        String path = "/api/bi/core/v2/user/user-6";
        https.createContext(path, ex -> {                             // the CMS answers with a page, not an account
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        try {
            Rec first = new Rec();
            engine.checkAndCreateNewAccount("user-6", info("name", "Fay"), first);
            // A 200 whose body is no account gives the same 501 as an unknown user.
            assertEquals(501, first.awaitError());
        } finally {
            // Removed even on failure, so later tests get the server's usual answer for this path.
            https.removeContext(path);
        }
        // The retrieve that follows must still report its own 501.
        Rec unknown = new Rec();
        engine.retrieveUserAccountWithAdditionalInfo("nobody", unknown);
        assertEquals(501, unknown.awaitError());
    }

    @Test
    public void smsCodeIsValidatedAfterTheAppRestarts() throws Exception {
        Rec pending = new Rec();
        engine.createPendingUserAccountWithPhoneNumber("https://app.example/validate", "393335555555", null, pending);
        pending.await("pending");
        forgetSingletons();                                           // the process ends; the preferences stay
        // The new instance must find the pending phone number in the preferences to accept the
        // code alone.
        engine = ABEngine.getInstance(app);
        assertEquals(ABEngine.AB_ENGINE_INIT_CODE_OK, engine.init());
        Rec validated = new Rec();
        // smsCode returns the code the server sent to that number.
        engine.validateSmsAccount(AirbiServers.smsCode("393335555555"), validated);
        assertEquals("393335555555", validated.await("created").getUnique_code());
    }

    @Test
    public void smsPendingAccountIsValidatedByCodeAndByLink() {
        Rec pending = new Rec();
        engine.createPendingUserAccountWithPhoneNumber("https://app.example/validate", "393331234567", info("name", "Cleo"), pending);
        pending.await("pending");
        Rec validated = new Rec();
        engine.validateSmsAccount(AirbiServers.smsCode("393331234567"), validated);
        assertEquals("393331234567", validated.await("created").getUnique_code());

        Rec pending2 = new Rec();
        engine.createPendingUserAccountWithPhoneNumber("https://app.example/validate", "393339999999", null, pending2);
        pending2.await("pending");
        Rec byLink = new Rec();
        // Link validation takes the phone number along with the URL.
        engine.validateSmsAccount(AirbiServers.validationUrl("393339999999"), "393339999999", byLink);
        assertEquals("393339999999", byLink.await("created").getUnique_code());
    }

    @Test
    public void serverRefusalsReachTheListenerAsErrorCodes() {
        // Error codes depend on the call, not the HTTP status: create 500, retrieve 501, update
        // 502, pending 504, SMS validation 505.
        Rec created = new Rec();
        engine.createNewUserAccount("user-3", info("name", "Dan"), created);
        created.await("created");

        Rec duplicate = new Rec();
        engine.createNewUserAccount("user-3", info("name", "Dan"), duplicate);   // 409
        assertEquals(500, duplicate.awaitError());

        Rec unknown = new Rec();
        engine.retrieveUserAccountWithAdditionalInfo("nobody", unknown);         // 404
        assertEquals(501, unknown.awaitError());

        Rec update = new Rec();
        engine.updateUserAccount(new UserAccount("x", "test-airbi", "nobody", info("a", "b")), update);
        assertEquals(502, update.awaitError());

        Rec pending = new Rec();
        engine.createPendingUserAccountWithPhoneNumber("https://app.example/validate", "not-a-phone", null, pending);
        assertEquals(504, pending.awaitError());

        Rec wrongCode = new Rec();
        engine.createPendingUserAccountWithPhoneNumber("https://app.example/validate", "393330000000", null, wrongCode);
        wrongCode.await("pending");
        Rec validation = new Rec();
        // Any code but the real one: 000000 unless that is the code sent.
        engine.validateSmsAccount("000000".equals(AirbiServers.smsCode("393330000000")) ? "111111" : "000000", validation);
        assertEquals(505, validation.awaitError());
    }

    // ------------------------------------------------------------ saved credentials

    @Test
    public void savedCredentialsAreStoredReadAndDeleted() {
        // Each test starts with empty preferences, so nothing is saved yet.
        assertNull(engine.retrieveSavedUserCredential());
        assertTrue(engine.saveUserCredential("ab000001", "secret", "user-4"));
        UserAccount saved = engine.retrieveSavedUserCredential();
        assertEquals("ab000001", saved.getUsername());
        assertEquals("secret", saved.getPassword());
        assertEquals("user-4", saved.getUnique_code());
        assertTrue(engine.deleteSavedUserCredential());
        assertNull(engine.retrieveSavedUserCredential());
    }

    @Test
    public void wifiServiceCreatesSavesAndRegistersTheAccountOfThePendingCode() {
        // The service registers the device under this id; the last await checks that the server
        // links it to the saved username.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-5");
        engine.startABWiFiService("user-5", info("name", "Eve"));
        assertTrue(engine.isEngineRunning());
        // await allows 15 s, well over the first run's delay.
        await(() -> engine.getUserAccount() != null && engine.retrieveSavedUserCredential() != null); // first run: after 2 s
        UserAccount saved = engine.retrieveSavedUserCredential();
        assertEquals("user-5", saved.getUnique_code());
        assertEquals(saved.getUsername(), engine.getUserAccount().getUsername());
        await(() -> saved.getUsername().equals(AirbiServers.device("device-5")));

        engine.stopABConnectivityService(true);                        // logout: the account is forgotten
        assertFalse(engine.isEngineRunning());
        assertNull(engine.getUserAccount());
        assertNull(engine.retrieveSavedUserCredential());
    }

    // ------------------------------------------------------------ status broadcast

    @Test
    public void startStatusAndStopReachTheRegisteredListenerInOrder() {
        onWifi("Dradalor WiFi");
        List<CaligooWiFiStatusDescriptor> seen = new CopyOnWriteArrayList<>();
        List<String> events = new CopyOnWriteArrayList<>();
        WiFiServiceStatusListener listener = new WiFiServiceStatusListener() {
            @Override public void onServiceStarted() { events.add("started"); }
            @Override public void onServiceStopped() { events.add("stopped"); }
            @Override public void onWiFiStatusChanged(CaligooWiFiStatusDescriptor s) { events.add("status"); seen.add(s); }
        };
        engine.addWiFiServiceStatusListener(listener);
        engine.startABWiFiService(new UserAccount("ab000009", "pw", "test-airbi", "user-9"));

        engine.requestStatusUpdate();
        CaligooWiFiStatusDescriptor s = awaitStatus(seen, "Dradalor WiFi");
        assertEquals("CONNECTED", s.getCurrentWiFiStatus());
        // The operator's network is public and HomeNet private; both are connected, so only the
        // SSID differs.
        assertFalse(s.isPrivateNetwork());

        onWifi("HomeNet");
        engine.requestStatusUpdate();
        assertTrue(awaitStatus(seen, "HomeNet").isPrivateNetwork());

        engine.stopABConnectivityService();
        // Started comes first and stopped last; statuses between may repeat, so only the first of
        // them is fixed.
        assertEquals("started", events.get(0));
        assertEquals("status", events.get(1));
        assertEquals("stopped", events.get(events.size() - 1));
        engine.removeWiFiServiceStatusListener(listener);
    }

    // ------------------------------------------------------------ HTTPS unlock

    @Test
    public void unlockOnTheOperatorsWifiRunsOnce() {
        onWifi("Dradalor WiFi");
        List<HttpsUnlockListener.HttpsUnlockStatus> results = new CopyOnWriteArrayList<>();
        engine.unlockHttpsTraffic(results::add);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A copy, since the callback unregisters itself when called, as the last assertion shows.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));             // the WiFi network is there
        }
        await(() -> !results.isEmpty());
        assertEquals(HttpsUnlockListener.HttpsUnlockStatus.SUCCESS, results.get(0));
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());     // a later WiFi connection does not unlock again
    }

    @Test
    public void unlockThatIsRedirectedEndsInAConnectionError() {
        HttpServer http = StandInServer.start().httpServer();
        String path = "/https_unlock/index.php/unlock";
        // HttpServer refuses a second context on the same path, so the usual handler goes first.
        http.removeContext(path);
        http.createContext(path, ex -> {
            ex.getResponseHeaders().set("Location", "https://unlock.example" + path);
            // Length -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        try {
            List<HttpsUnlockListener.HttpsUnlockStatus> results = new CopyOnWriteArrayList<>();
            engine.unlockHttpsTraffic(results::add);
            await(() -> !results.isEmpty());
            // The redirect is not followed; it ends as CONNECTION_ERROR.
            assertEquals(HttpsUnlockListener.HttpsUnlockStatus.CONNECTION_ERROR, results.get(0));
        } finally {
            http.removeContext(path);
            // Puts the usual unlock handler back for later tests.
            http.createContext(path, AirbiServers.UNLOCK);
        }
    }

    // ------------------------------------------------------------ REST requests

    @Test
    public void aRequestsOwnSettingsStayWithItsConnection() throws Exception {
        // Kept to check that turning off verification stays with one request, and restored in
        // finally if it leaks.
        SSLSocketFactory systemDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            RESTRequest unchecked = new RESTRequest("https://cms.example/api/bi/core/v2/location?app=moderno&token=t");
            unchecked.setCertificateVerificationActive(false);
            assertEquals(200, RESTRequestExecutor.completeExecute(unchecked).getRespCode());
            assertSame(systemDefault, HttpsURLConnection.getDefaultSSLSocketFactory());   // later requests still check

            RESTRequest slow = new RESTRequest("https://cms.example/api/bi/core/v2/location");
            slow.setReadTimeout(60000);
            slow.setConnectionTimeout(5000);
            // The timeouts are read back from the connection the request builds.
            HttpURLConnection c = slow.getURLConnection();
            assertEquals(60000, c.getReadTimeout());
            assertEquals(5000, c.getConnectTimeout());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemDefault);
        }
    }

    // ------------------------------------------------------------ connectivity check

    @Test
    public void connectivityCheckHasThreeOutcomes() {
        assertEquals("available", check(AirbiServers.Probe.ONLINE));
        assertEquals("not available", check(AirbiServers.Probe.CAPTIVE_PORTAL));
        assertEquals("error", check(AirbiServers.Probe.NO_NETWORK));
    }

    private String check(AirbiServers.Probe probe) {
        AirbiServers.setProbe(probe);
        // An array, so the anonymous listener can write the result.
        String[] outcome = {null};
        engine.isConnectivityAvailable(1, 0, new CaligooConnectivityCheckListener() {
            @Override public void onConnectivityAvailable(String m) { outcome[0] = "available"; }
            @Override public void onConnectivityNotAvailable(String m) { outcome[0] = "not available"; }
            @Override public void onConnectivityCheckError(String m) { outcome[0] = "error"; }
        });
        await(() -> outcome[0] != null);
        return outcome[0];
    }

    // ------------------------------------------------------------ helpers

    @SuppressWarnings("deprecation")
    private void onWifi(String ssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID(ssid);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(wi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static CaligooWiFiStatusDescriptor awaitStatus(List<CaligooWiFiStatusDescriptor> seen, String ssid) {
        // Statuses for other SSIDs are ignored; the first one for this SSID is returned.
        await(() -> seen.stream().anyMatch(x -> ssid.equals(x.getCurrentSSID())));
        return seen.stream().filter(x -> ssid.equals(x.getCurrentSSID())).findFirst().get();
    }

    private static HashMap<String, String> info(String k, String v) {
        HashMap<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    /** Runs the main looper (where the engine's results arrive) until the condition holds, 15 s at most. */
    static void await(BooleanSupplier condition) {
        // Results are posted to the main looper, which only runs when idled here; the 20 ms sleep
        // gives the SDK's threads time between rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the one result of an account call. */
    static final class Rec implements AccountManagementListener {
        /**
         * Volatile, as callbacks may come from another thread while await reads the fields.
         */
        volatile String event;
        volatile UserAccount account;
        volatile int error;

        @Override public void onAccountCreated(UserAccount a) { account = a; event = "created"; }
        @Override public void onAccountRetrieved(UserAccount a) { account = a; event = "retrieved"; }
        @Override public void onAccountUpdated(UserAccount a) { account = a; event = "updated"; }
        @Override public void onAccountSmsPendingCreated() { event = "pending"; }
        /**
         * The code and message go into event, so an unexpected error shows in await's assertion.
         */
        @Override public void onAccountError(int code, String message) { error = code; event = "error " + code + " " + message; }

        UserAccount await(String expected) {
            // Only the first event is awaited; a later callback would overwrite the fields.
            ABEngineTest.await(() -> event != null);
            assertEquals(expected, event);
            return account;
        }

        int awaitError() {
            // A success leaves error at 0, so the caller's check of the code fails.
            ABEngineTest.await(() -> event != null);
            return error;
        }
    }
}
