package com.dradalor.airbi;

/** Result of ABEngine.unlockHttpsTraffic, on the main thread. */
public interface HttpsUnlockListener {

    /**
     * SUCCESS is the only value that means the unlock went through.
     */
    enum HttpsUnlockStatus { SUCCESS, BAD_REQUEST, UNAUTHORIZED, METHOD_NOT_ALLOWED, CONNECTION_ERROR }

    void onHttpsUnlockRequestCompleted(HttpsUnlockStatus status);
}
