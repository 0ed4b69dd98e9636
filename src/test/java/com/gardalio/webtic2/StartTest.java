package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import com.gardalio.AppTestCase;

import org.robolectric.shadows.ShadowTabHost;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void startsOnTheFilmTabWithItsTabsAndPromoHidden() {
        startApp();
        ShadowTabHost tabs = shadowOf(activity.mTabHost);
        assertEquals(0, activity.mTabHost.getCurrentTab());
        assertEquals("tickets", tabs.getSpecByTag("tickets") == null ? null : "tickets");
        assertEquals(View.GONE, shadowOf(tabs.getSpecByTag("promo")).getIndicatorAsView().getVisibility());
        waitForText("IL GRANDE VIAGGIO");
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
