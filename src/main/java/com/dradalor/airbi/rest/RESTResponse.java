package com.dradalor.airbi.rest;

import java.util.List;
import java.util.Map;

/** A completed HTTP call: status code and body (its lines joined); the headers and timings are not kept. */
public class RESTResponse {

    private final String body;
    /**
     * This stays 0 until setRespCode() is called; the constructor does not set it.
     */
    private int respCode;

    /**
     * Headers, totalTime and latency are accepted and then dropped.
     */
    public RESTResponse(Map<String, List<String>> headers, String body, long totalTime, long latency) {
        this.body = body;
    }

    public void setRespCode(int respCode) {
        this.respCode = respCode;
    }

    public int getRespCode() {
        return respCode;
    }

    public String getBody() {
        return body;
    }
}
