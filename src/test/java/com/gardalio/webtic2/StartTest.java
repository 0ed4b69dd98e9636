package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.gardalio.AppTestCase;
import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

/** The start (job 1) and MainActivity's tabs and Back. */
public class StartTest extends AppTestCase {

    private BaseContainerFragment current() {
        return ((DataManager) activity.getApplication()).getStateManager().getCurFragment();
    }

    private Fragment shown(BaseContainerFragment container) {
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    @Test
    public void startsOnTheFilmTabWithItsTabsAndPromoHidden() {
        startApp();
        ShadowTabHost tabs = shadowOf(activity.mTabHost);
        assertEquals(0, activity.mTabHost.getCurrentTab());
        assertEquals(View.GONE, shadowOf(tabs.getSpecByTag("promo")).getIndicatorAsView().getVisibility());
        assertEquals(View.VISIBLE, shadowOf(tabs.getSpecByTag("tickets")).getIndicatorAsView().getVisibility());
        waitForText("IL GRANDE VIAGGIO");
        assertFalse(texts(activity.getWindow().getDecorView()).contains("ARRIVA DOMANI"));
    }

    @Test
    public void aScreenPushedRightAfterChoosingATabLandsInThatTab() {
        startApp();
        activity.mTabHost.setCurrentTab(3);
        BaseContainerFragment tickets = current();
        assertSame(activity.getSupportFragmentManager().findFragmentByTag("tickets"), tickets);
        Fragment pushed = new Fragment();
        tickets.replaceFragment(pushed, true);
        assertSame(pushed, shown(tickets));
    }

    @Test
    public void upPopsThePushedScreenThenBackLeaves() {
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        ((Button) activity.findViewById(R.id.cell_orari)).performClick();
        idle();
        assertTrue(shown(current()) instanceof OrariFragment);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown(current()) instanceof FilmFragment);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
