package com.dradalor.airbi;

import com.dradalor.airbi.descriptors.CaligooWiFiStatusDescriptor;

/** Told of the WiFi service's status (on the main thread), once registered with ABEngine.addWiFiServiceStatusListener. */
public interface WiFiServiceStatusListener {

    void onServiceStarted();

    void onServiceStopped();

    /**
     * The descriptor's fields use WiFiManagerTask's STATUS_* values.
     */
    void onWiFiStatusChanged(CaligooWiFiStatusDescriptor status);
}
