package com.gardalio.webtic2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardalio.AppTestCase;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAlertDialog;

/** Taps, typing and look-ups on the screens of a running app, for the job tests. */
public abstract class JobsTestCase extends AppTestCase {

    protected MyStateManager state() {
        return ((DataManager) activity.getApplication()).getStateManager();
    }

    /** The screen on top of the current tab's stack. */
    protected Fragment top() {
        return state().getCurFragment().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** Waits until the current tab shows a screen of this class, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(Class<T> screen) {
        waitFor(() -> screen.isInstance(top()) && top().getView() != null);
        return (T) top();
    }

    /** The shown sub-tab (FragmentTabHost content) of a screen. */
    protected View subTab(Fragment screen) {
        return screen.getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView();
    }

    protected void tap(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** The first shown view under the given one whose text is this. */
    protected static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The first shown view under root (itself included) that passes the test. */
    protected static View find(View root, Predicate<View> test) {
        if (!root.isShown() || test.test(root)) {
            return root.isShown() ? root : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest ancestor of the view holding a view with this id (e.g. a list row's button). */
    protected static View near(View view, int id) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Waits for an alert dialog other than a call's progress dialog, and returns it. */
    protected AlertDialog waitForDialog() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a dialog's button (e.g. DialogInterface.BUTTON_NEGATIVE). */
    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
