/*
 * Holds one location as four final values, set once by the constructor and read back through
 * getters.
 */
package com.dradalor.airbi.descriptors;

/** A place with the operator's WiFi (from GET /location). */
public class WiFiLocationDescriptor {

    /**
     * The coordinates are stored as given; nothing here checks their range or that both are set.
     */
    private final double lat;
    private final double lng;
    private final String name;
    private final String address;

    public WiFiLocationDescriptor(double lat, double lng, String name, String address) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
