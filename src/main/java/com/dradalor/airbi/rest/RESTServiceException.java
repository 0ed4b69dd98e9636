package com.dradalor.airbi.rest;

/** A REST call that failed: I/O error, timeout or an HTTP status of 400 or more. */
public class RESTServiceException extends Exception {

    /**
     * The request is not kept; only the message reaches the catcher.
     */
    public RESTServiceException(RESTRequest request, String message) {
        super(message);
    }
}
