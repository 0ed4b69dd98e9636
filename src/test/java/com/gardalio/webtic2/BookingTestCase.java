package com.gardalio.webtic2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.AppTestCase;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.SeatMap;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the booking screens as a user: shown texts, typed fields, dialogs, taps on the seat map. */
abstract class BookingTestCase extends AppTestCase {

    static final String USER = "mario.rossi@example.com";
    static final String ASMX = "/mobile/WSC_Iphone.asmx/";

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    /** The shown view with exactly this text, under the view. */
    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    boolean shows(String text) {
        return texts(root()).contains(text);
    }

    /** Taps the shown text (the clickable view holding it) and waits for the web calls it starts. */
    void click(String text) {
        waitForText(text);
        View v = find(root(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles until no web call is under way (each shows a progress dialog while it runs). */
    void settle() {
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    /** The alert shown last and still showing, or null. */
    static AlertDialog shown() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).isShowing() && all.get(i) instanceof AlertDialog && !(all.get(i) instanceof ProgressDialog))
                return (AlertDialog) all.get(i);
        return null;
    }

    AlertDialog dialog() {
        waitFor(() -> shown() != null);
        return shown();
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Taps a button of the shown alert (AlertDialog.BUTTON_*). */
    void answer(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /** The items a list dialog offers, joined by "|". */
    String items() {
        ListView list = dialog().getListView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(i > 0 ? "|" : "").append(list.getAdapter().getItem(i));
        return b.toString();
    }

    /** Taps the list dialog's item with this text. */
    void choose(String item) {
        String[] all = items().split("\\|");
        for (int i = 0; i < all.length; i++)
            if (all[i].equals(item)) {
                shadowOf(dialog()).clickOnItem(i);
                settle();
                return;
            }
        throw new AssertionError(item + " not offered: " + items());
    }

    /** Back as the device sends it: the Back key's DOWN, then its UP. */
    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    void login() {
        waitFor(() -> activity.findViewById(R.id.login_email) != null && activity.findViewById(R.id.login_email).isShown());
        type(R.id.login_email, USER);
        type(R.id.login_password, "password1");
        click(R.id.login_accedi);
    }

    /** Starts the app on that tab and logs in there. */
    void loginOnTab(int tab) {
        startApp();
        activity.mTabHost.setCurrentTab(tab);
        login();
    }

    /** Film tab, IL GRANDE VIAGGIO's Orari, today's 18:00 (show 5001, SALA 1), the method; logs in when asked. */
    void openSeatMap(int method) {
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        View row = find(root(), "IL GRANDE VIAGGIO");
        while (row.findViewById(R.id.cell_orari) == null) row = (View) row.getParent();
        row.findViewById(R.id.cell_orari).performClick();
        click("18:00");
        choose(str(method));
        if (activity.findViewById(R.id.mappa) == null) login();
        waitFor(() -> activity.findViewById(R.id.mappa) != null && seats().size() > 0);
    }

    MapCustom map() {
        return (MapCustom) activity.findViewById(R.id.mappa);
    }

    /** The seats the map view draws. */
    @SuppressWarnings("unchecked")
    List<SeatMap> seats() {
        try {
            Field f = MapCustom.class.getDeclaredField("mappa");
            f.setAccessible(true);
            List<SeatMap> l = (List<SeatMap>) f.get(map());
            return l == null ? java.util.Collections.<SeatMap>emptyList() : l;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the map (its seats get their rects) and taps the seat: DOWN and UP where it is drawn. */
    void tap(String idposto) {
        final float[] shift = new float[2];
        Canvas canvas = new Canvas(Bitmap.createBitmap(map().getWidth(), map().getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                shift[0] = dx;
                shift[1] = dy;
                super.translate(dx, dy);
            }
        };
        map().draw(canvas);
        map().draw(canvas); // the first draw centres the grid
        SeatMap seat = null;
        for (SeatMap s : seats()) if (s.getPosto().get("idposto").equals(idposto)) seat = s;
        assertNotNull(idposto, seat);
        float x = seat.getRect().exactCenterX() + shift[0], y = seat.getRect().exactCenterY() + shift[1];
        long t = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A form POST of another client straight to the stand-in; the reply's text. */
    String post(String op, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://mobile.ticketservice.example" + ASMX + op).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A reservation of mario.rossi made elsewhere (e.g. on the web site): "C5[1];C6[2]". */
    void reservedElsewhere(String cinema, String show, String seats) {
        post("_setReservationTRMTrackId", "idcinema=" + cinema + "&iCodEvento=" + show + "&udid=" + USER + "&elencoPosti=" + seats);
    }
}
