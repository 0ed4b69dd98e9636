package com.dradalor.airbi.descriptors;

/** Notification settings a caller may pass to startABWiFiService; the engine ignores them. */
public class NotificationDescriptor {
}
