package com.dradalor.airbi.descriptors;

/**
 * One status report of the WiFi service: the WiFi and mobile states (WiFiManagerTask's STATUS_*
 * values), the SSID (null when not on WiFi) and whether that WiFi is not one of the operator's.
 */
public class CaligooWiFiStatusDescriptor {

    private final String currentWiFiStatus;
    private final String currentMobileStatus;
    private final String currentSSID;
    /**
     * False whenever currentSSID is null; true only for a known SSID that is not in the operator's
     * list.
     */
    private final boolean privateNetwork;

    /**
     * All fields are final, so a report never changes after it is built.
     */
    public CaligooWiFiStatusDescriptor(String currentWiFiStatus, String currentMobileStatus, String currentSSID,
                                       boolean privateNetwork) {
        this.currentWiFiStatus = currentWiFiStatus;
        this.currentMobileStatus = currentMobileStatus;
        this.currentSSID = currentSSID;
        this.privateNetwork = privateNetwork;
    }

    public String getCurrentWiFiStatus() {
        return currentWiFiStatus;
    }

    public String getCurrentMobileStatus() {
        return currentMobileStatus;
    }

    public String getCurrentSSID() {
        return currentSSID;
    }

    public boolean isPrivateNetwork() {
        return privateNetwork;
    }

    @Override
    public String toString() {
        return "wifi=" + currentWiFiStatus + ", mobile=" + currentMobileStatus + ", ssid=" + currentSSID
                + ", private=" + privateNetwork;
    }
}
