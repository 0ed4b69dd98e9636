package com.gardalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.MainActivity;
import com.gardalio.webtic2.OrariFragment;
import com.gardalio.webtic2.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Base of the tests that run the app from its start against the stand-in servers: starts them
 * once, resets their state before each test, waits for the app's background calls, and finds,
 * taps and types on the screens as a user does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

    /**
     * Also sent as the udid of reservations made elsewhere, so they belong to this user.
     */
    protected static final String USER = "mario.rossi@example.com";

    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The stand-in from its seed, and no deep-link request (static) left pending by an earlier test. */
    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
        // These flags are static, so they outlive the activity of an earlier test in the same JVM.
        MyStateManager.showCinema = false;
        MyStateManager.showCinemaId = "";
        MyStateManager.showFilm = false;
        MyStateManager.showSchedaFilm = false;
        MyStateManager.showFilmId = "";
    }

    /** No web call of this test is left to come back during the next one. */
    @After
    public void settleCalls() {
        // A test that never started the app has no screen and no calls to wait for.
        if (activity != null) {
            settle();
        }
    }

    protected MainActivity startApp() {
        // setup() runs create, start and resume, so the first screen is laid out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper until nothing is left to do. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (a web call has come back), or fails. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                // Checked after each idle, so calls that came back in that turn count.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // The screen's texts go in the message, to show where the app stopped.
                    throw new AssertionError("timed out; screen shows: " + texts(root()));
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Kept as is, so a timeout or a failed assertion inside the condition keeps its
            // message. Other exceptions, including InterruptedException, are wrapped.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until no web call is under way (each shows a progress dialog while it runs). */
    protected void settle() {
        waitFor(() -> {
            // The shown list keeps dialogs that have been dismissed, so only one still showing
            // means a call is running.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    /** Waits until the screen shows the text. */
    protected void waitForText(final String text) {
        waitFor(() -> shows(text));
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected boolean shows(String text) {
        return texts(root()).contains(text);
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also looks at ancestors, so a hidden branch is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped and never appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // ------------------------------------------------------------------------ screens

    protected MyStateManager state() {
        return ((DataManager) activity.getApplication()).getStateManager();
    }

    /** The screen on top of the current tab's stack. */
    protected Fragment top() {
        return state().getCurFragment().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** Pushes (or, without back, makes root) a screen in the current tab's container, as the screens do; its web calls are not yet back. */
    protected void push(Fragment screen, boolean back) {
        state().getCurFragment().replaceFragment(screen, back);
    }

    /** Waits until the current tab shows a screen of this class, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(Class<T> screen) {
        // A non-null view means the screen's onCreateView has run, not only that it was added.
        waitFor(() -> screen.isInstance(top()) && top().getView() != null);
        return (T) top();
    }

    /** Film tab, the film's Orari: its showtimes, once the first is shown. */
    protected void openShowtimes(String film, String firstTime) {
        startApp();
        waitForText(film);
        // The Orari button of the film's own row, found by climbing from the title.
        tap(near(withText(root(), film), R.id.cell_orari));
        waitForScreen(OrariFragment.class);
        waitForText(firstTime);
    }

    /** The web service op answers this XML (as a server's reply may come) until the returned route is closed. */
    protected AutoCloseable answering(String op, String xml) {
        String path = "/mobile/WSC_Iphone.asmx/" + op;
        server.route(path, ex -> {
            // The request body is read to its end before the reply; its content is ignored.
            ex.getRequestBody().readAllBytes();
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is in UTF-8 bytes, not chars: "è" counts as 2.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        return () -> {
            server.httpServer().removeContext(path);
            // The HTTPS server may be absent, and then only the HTTP route exists.
            if (server.httpsServer() != null) server.httpsServer().removeContext(path);
        };
    }

    /** The URL the started activity's web view loads, when it is of that class. */
    protected static String loadedUrl(Class<? extends Activity> screen, Intent intent) {
        // Fails here if the intent starts another activity, before that activity is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ViewGroup content = Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content);
        // The web view must be the content's first child.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    // ------------------------------------------------------------------------ views

    /** The first shown view under root (itself included) that passes the test. */
    protected static View find(View root, Predicate<View> test) {
        // A hidden root returns null without running the test, since nothing under it is shown. A
        // shown root that passes is returned.
        if (!root.isShown() || test.test(root)) {
            return root.isShown() ? root : null;
        }
        // Depth-first in layout order, so the first match in reading order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view under root whose text is this. */
    protected static View withText(View root, String text) {
        // Only the whole text matches; a substring does not.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** The list row (or button) holding the view: its nearest clickable ancestor. */
    protected static View row(View view) {
        View v = view;
        // Assumes the view or an ancestor is clickable; the climb never stops short of one.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The nearest ancestor of the view holding a view with this id (e.g. a list row's button). */
    protected static View near(View view, int id) {
        // Climbs until the parent is no longer a View. findViewById searches the whole subtree, so
        // the nearest ancestor holding the id decides which match is returned.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and waits for the web calls it starts. */
    protected void tap(View view) {
        // A view that is not found fails here with a clear assertion, not as a null dereference.
        assertNotNull(view);
        view.performClick();
        settle();
    }

    protected void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** Taps the row or button that shows this text, once shown. */
    protected void tap(String text) {
        waitForText(text);
        // Taps the clickable ancestor, because the text view itself usually does not take clicks.
        tap(row(withText(root(), text)));
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void waitForLogin() {
        // The field must exist and be shown, since the login layout may be present while hidden.
        waitFor(() -> activity.findViewById(R.id.login_email) != null && activity.findViewById(R.id.login_email).isShown());
    }

    /** On the login screen: types the address and password and taps Accedi. */
    protected void logIn(String email, String password) {
        waitForLogin();
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        tap(R.id.login_accedi);
    }

    /** Starts the app on that tab and logs in there as USER. */
    protected void loginOnTab(int tab) {
        startApp();
        activity.mTabHost.setCurrentTab(tab);
        logIn(USER, "password1");
    }

    /** A finger pulling the list down from its top; the spinner's move ends as a drawn frame would end it
     *  (Robolectric draws no frames, so View.onAnimationEnd, which tells the refresh listener, is called here). */
    protected void pull(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The gesture goes down at y=10, then makes 10 moves of 60 px every 16 ms to y=610, and
        // lifts at 200 ms, for a 600 px pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610, 0));
        // Advancing the clock by 1 s lets the spinner's animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // Matched by simple class name, because the spinner's view class is not public.
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }


    // ------------------------------------------------------------------------ dialogs

    /** The alert shown last and still showing (not a call's progress dialog), or null. */
    protected static AlertDialog shownDialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searched from the end, so the newest alert wins.
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && all.get(i) instanceof AlertDialog && !(all.get(i) instanceof ProgressDialog))
                return (AlertDialog) all.get(i);
        return null;
    }

    /** Waits for an alert and returns it. */
    protected AlertDialog dialog() {
        waitFor(() -> shownDialog() != null);
        return shownDialog();
    }

    protected String message() {
        // A missing message comes back as "null".
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Taps a button of the shown alert (DialogInterface.BUTTON_*). */
    protected void answer(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** The items a list dialog offers. */
    protected List<String> items() {
        ListAdapter list = dialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(String.valueOf(list.getItem(i)));
        return items;
    }

    /** Taps the list dialog's item with this text. */
    protected void choose(String item) {
        int i = items().indexOf(item);
        // indexOf gives -1 when the item is absent; the message lists what was offered.
        assertTrue(item + " not offered: " + items(), i >= 0);
        shadowOf(dialog()).clickOnItem(i);
        settle();
    }

    // ------------------------------------------------------------------------ other clients

    /** A form POST of another client straight to the stand-in; the reply's text. */
    protected static String post(String op, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://mobile.ticketservice.example/mobile/WSC_Iphone.asmx/" + op).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                // Tags are stripped by a regex and entities are left as they are, so only the
                // element text remains.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A reservation of USER made elsewhere (e.g. on the web site): seats "C5[1];C6[2]". */
    protected static void reservedElsewhere(String cinema, String show, String seats) {
        // Values are joined without URL encoding, so they must hold no & or =.
        String reply = post("_setReservationTRMTrackId", "idcinema=" + cinema + "&iCodEvento=" + show + "&udid=" + USER + "&elencoPosti=" + seats);
        // The reply must contain OK, or the reservation is taken as refused.
        assertTrue(reply, reply.contains("OK"));
    }
}
