/*
 * Builds a google.navigation view intent for a coordinate pair. CanNavigate asks the package
 * manager whether any activity resolves it, and Navigate starts it.
 */
package com.gardalio.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Turn-by-turn navigation to a place, through whatever navigation app the device has.
 */
public class NavigationTool {

    private static Intent navigationIntent(double lat, double lng) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
    }

    public static boolean CanNavigate(Context context) {
        // The coordinates do not affect which activity resolves; 0,0 only fills the URI.
        return navigationIntent(0, 0).resolveActivity(context.getPackageManager()) != null;
    }

    public static void Navigate(Context context, double lat, double lng) {
        // If no activity handles the intent, startActivity throws ActivityNotFoundException, which
        // checking CanNavigate beforehand avoids.
        context.startActivity(navigationIntent(lat, lng));
    }
}
