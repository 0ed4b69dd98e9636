package com.dradalor.airbi.descriptors;

/**
 * The hotspot's network info (Gson, from GET netinfo) echoed back as the body of the HTTPS unlock:
 * the client's address on the hotspot and the access point it is on.
 */
public class MyNetworkInfoDescriptor {

    /**
     * Only Gson sets these fields; their names must match the reply's JSON keys.
     */
    private String ip;
    private String mac;
    private String nasid;
}
