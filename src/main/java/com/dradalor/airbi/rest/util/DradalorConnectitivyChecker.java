package com.dradalor.airbi.rest.util;

import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.util.Logger;

/**
 * Internet check (blocking; call it off the main thread): a GET of a probe URL that answers
 * HTTP 204 with no body when the internet is reached. Any other answer (a captive portal's page,
 * a redirect followed to one) means "reached something, but not the internet"; no answer at all
 * gives a response without a REST response.
 */
public class DradalorConnectitivyChecker {

    /**
     * The URL must answer 204 with an empty body; a host that replies 200 would always read as
     * "not available".
     */
    static final String PROBE_URL = "https://connectivity.example/generate_204";

    public static ConnectivityResponse isConnectivityAvailable() {
        try {
            RESTRequest rr = new RESTRequest(PROBE_URL);
            rr.isMethodGET(true);
            RESTResponse resp = RESTRequestExecutor.completeExecute(rr);
            // A 200 portal page, or a 204 that has a body, both give false.
            boolean available = resp != null && resp.getRespCode() == 204
                    && (resp.getBody() == null || resp.getBody().length() == 0);
            return new ConnectivityResponse(resp, available);
        } catch (Exception e) {
            Logger.d(Logger.TAG, "connectivity probe failed: " + e.getLocalizedMessage(), Logger.DEBUG_LOG);
            return new ConnectivityResponse(null, false);
        }
    }
}
