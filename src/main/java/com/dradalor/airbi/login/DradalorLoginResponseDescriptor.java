package com.dradalor.airbi.login;

/** The SmartLogin's reply (Gson): {"code":"100"}. */
public class DradalorLoginResponseDescriptor {

    /**
     * The code is a string, so compare it with "100", not with the number 100.
     */
    private String code;

    public String getCode() {
        return code;
    }
}
