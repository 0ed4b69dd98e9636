package com.dradalor.airbi.descriptors;

/** Body of the QoS gateway's modify.php / reset.php (Gson; a null level, as in a reset, is left out). */
public class QoSRequestDescriptor {

    /**
     * The field names are the JSON keys, so renaming one changes the request body.
     */
    private final String username;
    private final String qos_level;
    private final String token;

    public QoSRequestDescriptor(String username, String qosLevel, String token) {
        this.username = username;
        this.qos_level = qosLevel;
        this.token = token;
    }
}
