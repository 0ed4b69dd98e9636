package com.dradalor.airbi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.util.Logger;

import java.util.TimerTask;

/**
 * The WiFi service's cycle, run by ABEngine's Timer (2 s, then every 5 s). Each run:
 * <ol>
 * <li>if the engine knows no account but has a pending unique code (startABWiFiService(code, info)),
 * retrieves or creates it on the account server, saves its credentials, makes it the engine's
 * account and registers the device for push (a failure is retried on the next run);</li>
 * <li>unless disableAutomaticNetworkScan() was called, reads the WiFi and mobile state and the SSID
 * and broadcasts them to the engine's receiver (action: package name + {@link #NEW_STATE}).</li>
 * </ol>
 */
public class WiFiManagerTask extends TimerTask {

    /**
     * The action is the package name followed by this string, so each app hosting the SDK gets its
     * own action.
     */
    public static final String NEW_STATE = "<com.dradalor.airbi.NEW_STATE>";
    public static final String CURRENT_WIFI_STATUS_EXTRA = "current_wifi_status";
    public static final String CURRENT_MOBILE_STATUS_EXTRA = "current_mobile_status";
    public static final String CURRENT_SSID_EXTRA = "current_ssid";
    public static final String PRIVATE_NETWORK = "private_network";

    /** WiFi or mobile data is connected. */
    public static final String STATUS_CONNECTED = "CONNECTED";
    /** On, but not connected. */
    public static final String STATUS_DISCONNECTED = "DISCONNECTED";
    /** WiFi switched off. */
    public static final String STATUS_DISABLED = "DISABLED";
    /** No mobile network on this device. */
    public static final String STATUS_NOT_AVAILABLE = "NOT_AVAILABLE";

    /**
     * Volatile because setContext runs on the caller's thread and run() reads the field on the
     * Timer's thread.
     */
    private volatile Context context;

    public void setContext(Context context) {
        // The task lives as long as the Timer, so it keeps the application context rather than an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void run() {
        // An exception escaping TimerTask.run() cancels the Timer, so every failure is caught here
        // and the next run still happens.
        try {
            ABEngine engine = ABEngine.getInstance(context);
            ensureAccount(engine);
            // The account step runs even when scanning is disabled; only the broadcast is skipped.
            if (!engine.getDisableNetworkScan()) {
                broadcastStatus();
            }
        } catch (Exception e) {
            Logger.e(ABEngine.TAG, "WiFiManagerTask.run() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    /** Broadcasts the current status now, on the caller's thread. */
    public void requestStatusUpdate() {
        // This runs on the caller's thread, not the Timer's, and can overlap a scheduled run.
        try {
            broadcastStatus();
        } catch (Exception e) {
            Logger.e(ABEngine.TAG, "requestStatusUpdate() exception: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    /**
     * Unbinds this device from the user (stopABConnectivityService(true)): the engine forgets its
     * account and the saved credentials are deleted. Local only, so safe on the main thread.
     */
    public void logoutProcedure() {
        ABEngine engine = ABEngine.getInstance(context);
        // After this, ensureAccount() makes a new account on a later run only if a pending unique
        // code is still set.
        engine.setUserAccount(null);
        engine.deleteSavedUserCredential();
        Logger.d(ABEngine.TAG, "logoutProcedure(): account forgotten", Logger.GENERAL_LOG);
    }

    private void ensureAccount(ABEngine engine) {
        String code = engine.getPendingUniqueCode();
        // Once an account is set, every run returns here, so the server call repeats only until
        // one succeeds.
        if (engine.getUserAccount() != null || code == null || code.isEmpty()) {
            return;
        }
        // This blocking call runs on the Timer's thread, so it only delays this run's status
        // broadcast.
        UserAccount ua = engine.checkAndCreateNewUserAccountSync(code, engine.getPendingAdditionalInfo());
        // Nothing is saved. The next run, 5 s later, tries again.
        if (ua == null) {
            Logger.w(ABEngine.TAG, "WiFiManagerTask: no account for the pending code yet", Logger.GENERAL_LOG);
            return;
        }
        // A non-null account is what stops the retries, so the credentials are saved before it is
        // set.
        engine.saveUserCredential(ua.getUsername(), ua.getPassword(), ua.getUnique_code());
        engine.setUserAccount(ua);
        engine.sendInfoInBackground(ua);
    }

    private void broadcastStatus() {
        Context ctx = context;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // A switched-off WiFi, or no WifiManager, gives DISABLED whatever the connection state.
        String wifi = wm == null || !wm.isWifiEnabled() ? STATUS_DISABLED
                : (isConnected(cm, ConnectivityManager.TYPE_WIFI) ? STATUS_CONNECTED : STATUS_DISCONNECTED);
        // No NetworkInfo for TYPE_MOBILE means the device has no mobile network, so the status is
        // NOT_AVAILABLE.
        NetworkInfo mobileInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String mobile = mobileInfo == null ? STATUS_NOT_AVAILABLE
                : (mobileInfo.isConnected() ? STATUS_CONNECTED : STATUS_DISCONNECTED);

        String ssid = null;
        if (STATUS_CONNECTED.equals(wifi)) {
            ssid = ABEngine.getInstance(ctx).getCurrentWiFiNetworkSsid(ctx);
            if ("<unknown ssid>".equals(ssid)) ssid = null; // no location permission: SSID hidden
        }
        // Without a known SSID this is false, so a hidden or absent SSID never counts as private.
        boolean privateNetwork = ssid != null && !ABDBManager.getInstance(ctx).isDradalorWiFiNetwork(ssid);

        Intent intent = new Intent(ctx.getPackageName() + NEW_STATE);
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(CURRENT_WIFI_STATUS_EXTRA, wifi);
        intent.putExtra(CURRENT_MOBILE_STATUS_EXTRA, mobile);
        // This may be null: WiFi is not connected, or the SSID is hidden.
        intent.putExtra(CURRENT_SSID_EXTRA, ssid);
        intent.putExtra(PRIVATE_NETWORK, privateNetwork);
        ctx.sendBroadcast(intent);
    }

    private static boolean isConnected(ConnectivityManager cm, int type) {
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
