/*
 * Checks MainActivity's start screen and tab handling. At launch the test checks which tabs are
 * visible and that the film list and a poster load. Switching tabs must make that tab's fragment
 * current in the state manager, and a pushed screen must stay with the tab it was pushed on. The
 * last test covers how Up and Back pop screens and finally finish the activity.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.widget.TabWidget;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.gardalio.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start (job 1) and MainActivity's tabs and Back. */
public class StartTest extends AppTestCase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Fresco decodes the posters only with native graphics
    public void startsOnTheFilmTabWithItsTabsAndPromoHidden() {
        startApp();
        TabWidget tabs = activity.mTabHost.getTabWidget();
        assertEquals(0, activity.mTabHost.getCurrentTab());
        // Tab 2 is hidden at start while tab 3 (tickets) is shown.
        assertEquals(View.GONE, tabs.getChildTabViewAt(2).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(3).getVisibility());
        waitForText("IL GRANDE VIAGGIO");
        // The upcoming film does not appear in the film list.
        assertFalse(shows("ARRIVA DOMANI"));
        // its poster, from the poster handler, decoded by Fresco
        Uri poster = Uri.parse("https://mobile.webtic.it/mobile/HandlerLocandina.ashx?idcinema=0&idevento=0&t=0&i=png-s&hash=a1b2c3d4e5f60101");
        // Waits until this poster's bitmap is in Fresco's memory cache, which proves it was
        // fetched and decoded.
        waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(poster));

        // a tap on the Cinema tab's indicator switches to it
        tabs.getChildTabViewAt(1).performClick();
        idle();
        // The cinema tab's fragment, tagged "cinema", becomes current in the state manager.
        assertSame(activity.getSupportFragmentManager().findFragmentByTag("cinema"), state().getCurFragment());
        waitForText("CINEMA DEMO");
    }

    @Test
    public void aScreenPushedRightAfterChoosingATabLandsInThatTab() {
        startApp();
        activity.mTabHost.setCurrentTab(3);
        assertSame(activity.getSupportFragmentManager().findFragmentByTag("tickets"), state().getCurFragment());
        Fragment pushed = new Fragment();
        // The push runs right after setCurrentTab with no idle in between, so the current fragment
        // must already be switched.
        push(pushed, true);
        assertSame(pushed, top());
    }

    /** A tab keeps its screens while others are shown; a login on another tab still gives the tickets tab its bookings. */
    @Test
    public void aTabKeepsItsScreensWhileAnotherIsShown() {
        startApp();
        // Tab 2 is skipped because it is hidden.
        int[] tabs = {0, 1, 3};
        Fragment[] pushed = new Fragment[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            activity.mTabHost.setCurrentTab(tabs[i]);
            push(pushed[i] = new Fragment(), true);
        }
        for (int i = 0; i < tabs.length; i++) {
            activity.mTabHost.setCurrentTab(tabs[i]);
            assertSame(pushed[i], top());
        }
        // Back on tab 3 pops its pushed screen and leaves the tickets tab's root, which is the
        // login screen while logged out.
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof LoginFragment);
        // Logging in on tab 4 must also refresh tab 3, which then shows the bookings.
        activity.mTabHost.setCurrentTab(4);
        logIn(USER, "password1");
        activity.mTabHost.setCurrentTab(3);
        waitForScreen(MyPrenotazioniFragment.class);
    }

    @Test
    public void upPopsThePushedScreenThenBackLeaves() {
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        tap(R.id.cell_orari);
        assertTrue(top() instanceof OrariFragment);

        // Up pops the showtimes screen back to the film list without finishing.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(top() instanceof FilmFragment);
        assertFalse(activity.isFinishing());

        // With nothing pushed on the tab, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
