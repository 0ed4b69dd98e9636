package com.dradalor.airbi.storage;

import android.content.Context;

import com.dradalor.airbi.ABConfigUtilities;
import com.dradalor.airbi.util.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The operator's known WiFi networks (SSIDs). init() loads them from the SDK configuration
 * (key {@code ssids}); they are kept in memory. The CMS's SSID feed (ABEngine.ABConfig's
 * /ssid URL) is private to ABEngine, so it cannot be fetched from here.
 */
public class ABDBManager {

    private static ABDBManager instance;
    private final Context context;
    /**
     * The set is read without a lock from the Timer's thread. Copy-on-write keeps each contains()
     * call consistent while init() rewrites it.
     */
    private final Set<String> ssids = new CopyOnWriteArraySet<>();
    /**
     * Volatile so that a reader on another thread sees the flag set by init().
     */
    private volatile boolean loaded = false;

    private ABDBManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ABDBManager getInstance(Context context) {
        if (instance == null) {
            instance = new ABDBManager(context);
        }
        return instance;
    }

    /**
     * The configuration is read once per process, so a second init() loads the same set again.
     */
    public synchronized void init() {
        ssids.clear();
        ssids.addAll(ABConfigUtilities.getInstance(context).getKnownSsids());
        loaded = true;
        Logger.d(Logger.TAG, "ABDBManager: " + ssids.size() + " known WiFi networks", Logger.DEBUG_LOG);
    }

    /** True if the SSID (without quotes) is one of the operator's networks; loads them first if needed. */
    public boolean isDradalorWiFiNetwork(String ssid) {
        // Two threads may both see false; init() is synchronized, so they run one after the other
        // and end with the same set.
        if (!loaded) init();
        // The match is exact and case-sensitive: "\"Net\"" does not match "Net".
        return ssid != null && ssids.contains(ssid);
    }
}
