package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.AppTestCase;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;

/** Helpers of the push, ads and multi-cinema job tests: the current container, its top screen, taps by text. */
public abstract class ScreenTestCase extends AppTestCase {

    /** The deep-link requests are static: a request one test leaves pending must not reach the next. */
    @Before
    public void clearDeepLinks() {
        MyStateManager.showCinema = false;
        MyStateManager.showCinemaId = "";
        MyStateManager.showFilm = false;
        MyStateManager.showSchedaFilm = false;
        MyStateManager.showFilmId = "";
    }

    protected MyStateManager state() {
        return ((DataManager) activity.getApplication()).getStateManager();
    }

    /** Pushes (or, without back, makes root) a screen in the current tab's container, as the screens do; its web calls are not yet back. */
    protected void push(Fragment screen, boolean back) {
        state().getCurFragment().replaceFragment(screen, back);
    }

    /** The screen on top of the current tab's container. */
    protected Fragment top() {
        return state().getCurFragment().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    protected void waitForTop(final Class<? extends Fragment> screen) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(top());
            }
        });
    }

    /**
     * Waits, one main-looper task at a time, for a cinema sheet on top and checks the cinema it opened
     * for: in this build the sheet's own call then brings the single cinema in its place.
     */
    protected void waitForSheetOf(String cinema) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!(top() instanceof SchedaCinemaFragment) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue("no cinema sheet opened", top() instanceof SchedaCinemaFragment);
        assertEquals(cinema, ((TextView) top().getView().findViewById(R.id.nome)).getText().toString());
    }

    protected static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected boolean shows(String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Taps the row or button that shows this text, and lets the app run. */
    protected void tap(String text) {
        click(text);
        idle();
    }

    /** Taps the row or button that shows this text; a screen it opens is shown, its web calls not yet back. */
    protected void click(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("not shown: " + text + " in " + texts(activity.getWindow().getDecorView()), view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
