package com.dradalor.airbi;

/** Result of ABEngine.isConnectivityAvailable, on the main thread; the argument is a short message. */
public interface CaligooConnectivityCheckListener {

    void onConnectivityAvailable(String message);

    void onConnectivityNotAvailable(String message);

    /**
     * Not the same as "not available": this means the check itself could not give an answer.
     */
    void onConnectivityCheckError(String message);
}
