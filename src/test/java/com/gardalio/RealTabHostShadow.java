package com.gardalio;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost's own code run under Robolectric (named in robolectric.properties): Robolectric's
 * ShadowTabHost adds each indicator to the TabHost itself instead of its TabWidget, so the tab bars
 * were drawn over the content and a tap on an indicator switched nothing.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The same for the tab specs, whose indicators Robolectric's ShadowTabSpec keeps to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
