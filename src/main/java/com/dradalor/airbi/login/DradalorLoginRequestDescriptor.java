package com.dradalor.airbi.login;

/**
 * Body of the SmartLogin (PC login from a QR code), filled by Gson from the QR's renamed keys
 * plus the saved credentials.
 */
public class DradalorLoginRequestDescriptor {

    /**
     * Only Gson fills the fields without setters, from the QR's JSON.
     */
    private String nasid;
    private String nasip;
    private String clientip;
    private String mac;
    private String lt;
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
