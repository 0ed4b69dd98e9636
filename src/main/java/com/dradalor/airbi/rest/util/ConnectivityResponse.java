package com.dradalor.airbi.rest.util;

import com.dradalor.airbi.rest.RESTResponse;

/**
 * Result of one connectivity probe. A null response means the probe could not be made (timeout,
 * network error); a response with connectivityAvailable false means something answered, but not
 * the internet (e.g. a captive portal).
 */
public class ConnectivityResponse {

    private final RESTResponse restResponse;
    private final boolean connectivityAvailable;

    /**
     * The checker pairs true only with a non-null response. (null, false) means no answer at all.
     */
    public ConnectivityResponse(RESTResponse restResponse, boolean connectivityAvailable) {
        this.restResponse = restResponse;
        this.connectivityAvailable = connectivityAvailable;
    }

    public RESTResponse getRestResponse() {
        return restResponse;
    }

    public boolean isConnectivityAvailable() {
        return connectivityAvailable;
    }
}
