package com.dradalor.airbi.login;

/** Result of ABEngine.startPcLoginFromQrCode: 50/100 success, else an error code, and a message. */
public class LoginResultDescriptor {

    /**
     * Because the code is a short, callers must cast int literals, as in (short) 100.
     */
    private final short code;
    private final String message;

    public LoginResultDescriptor(short code, String message) {
        this.code = code;
        this.message = message;
    }

    public short getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
