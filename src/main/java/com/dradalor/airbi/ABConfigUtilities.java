package com.dradalor.airbi;

import android.content.Context;
import android.content.res.Resources;

import com.dradalor.airbi.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The SDK's configuration, read once from the app's raw resource {@code res/raw/airbi_config.properties}
 * (found by name, so the SDK needs no R class): {@code app_name} and {@code token} (both required),
 * {@code ssids} (the operator's WiFi networks, comma-separated, optional).
 */
public class ABConfigUtilities {

    static final String CONFIG_RESOURCE = "airbi_config";

    private static ABConfigUtilities instance;
    private final Properties properties = new Properties();

    private ABConfigUtilities(Context context) {
        // The singleton outlives any Activity, so it keeps the application context; the given
        // context is used only when that is null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Resources res = app.getResources();
        int id = res.getIdentifier(CONFIG_RESOURCE, "raw", app.getPackageName());
        // Id 0 means there is no such resource. The properties then stay empty, every getter
        // returns "", and isConfigurationCompleted() is false.
        if (id == 0) {
            Logger.e(Logger.TAG, "configuration file res/raw/" + CONFIG_RESOURCE + ".properties not found", Logger.GENERAL_LOG);
            return;
        }
        try (InputStream in = res.openRawResource(id)) {
            properties.load(in);
        } catch (Exception e) {
            Logger.e(Logger.TAG, "configuration file unreadable: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
        }
    }

    /**
     * The file is read once per process, with the first caller's context; later contexts are
     * ignored.
     */
    public static synchronized ABConfigUtilities getInstance(Context context) {
        if (instance == null) {
            instance = new ABConfigUtilities(context);
        }
        return instance;
    }

    /** True when the file was read and names a non-empty app name and token. */
    public boolean isConfigurationCompleted() {
        return !getAppName().isEmpty() && !getToken().isEmpty();
    }

    public String getAppName() {
        return properties.getProperty("app_name", "").trim();
    }

    public String getToken() {
        return properties.getProperty("token", "").trim();
    }

    /** The operator's SSIDs (key {@code ssids}), as written, without empty entries. */
    public List<String> getKnownSsids() {
        List<String> list = new ArrayList<>();
        // For example "a, ,b," gives [a, b]; a missing key gives an empty list.
        for (String s : properties.getProperty("ssids", "").split(",")) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }
}
