package com.dradalor.airbi.rest;

import java.util.List;
import java.util.Map;

/** A completed HTTP call: status code, headers, body (its lines joined) and timings in ms. */
public class RESTResponse {

    private final Map<String, List<String>> headers;
    private final String body;
    private final long totalTime;
    private final long latency;
    private int respCode;

    public RESTResponse(Map<String, List<String>> headers, String body, long totalTime, long latency) {
        this.headers = headers;
        this.body = body;
        this.totalTime = totalTime;
        this.latency = latency;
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

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getLatency() {
        return latency;
    }
}
