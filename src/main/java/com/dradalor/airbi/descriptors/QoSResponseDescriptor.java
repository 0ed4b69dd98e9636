package com.dradalor.airbi.descriptors;

/** The QoS gateway's reply (Gson): result "OK" or "ERROR", the level now in force, a message. */
public class QoSResponseDescriptor {

    /**
     * Gson fills these fields; any of them is null when the reply leaves it out.
     */
    private String result;
    private String qos_level;
    private String message;

    public String getResult() {
        return result;
    }

    public String getQos_level() {
        return qos_level;
    }

    public String getMessage() {
        return message;
    }
}
