package com.gardalio.webtic2;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.gardalio.AppTestCase;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.SeatMap;

import java.lang.reflect.Field;
import java.util.List;

/** Runs the booking screens as a user: the seat map and its taps, Back as the device sends it. */
abstract class BookingTestCase extends AppTestCase {

    /** Back as the device sends it: the Back key's DOWN, then its UP. */
    void back() {
        // DOWN and UP both go through the activity, as the device sends them, and not through
        // onBackPressed() alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Film tab, IL GRANDE VIAGGIO's Orari, today's 18:00 (show 5001, SALA 1), the method; logs in when asked. */
    void openSeatMap(int method) {
        openShowtimes("IL GRANDE VIAGGIO", "18:00");
        tap("18:00");
        choose(str(method));
        // The map is missing only when the app asked for a login first.
        if (activity.findViewById(R.id.mappa) == null) logIn(USER, "password1");
        // The seats come from a web call, so the map view can exist while its list is still empty.
        waitFor(() -> activity.findViewById(R.id.mappa) != null && seats().size() > 0);
    }

    MapCustom map() {
        return (MapCustom) activity.findViewById(R.id.mappa);
    }

    /** The seats the map view draws. */
    @SuppressWarnings("unchecked")
    List<SeatMap> seats() {
        try {
            // Reads MapCustom's private "mappa" list; renaming that field breaks every booking
            // test.
            Field f = MapCustom.class.getDeclaredField("mappa");
            f.setAccessible(true);
            List<SeatMap> l = (List<SeatMap>) f.get(map());
            // Empty until the seats load, so waitFor can keep polling instead of failing.
            return l == null ? java.util.Collections.<SeatMap>emptyList() : l;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the map (its seats get their rects) and taps the seat: DOWN and UP where it is drawn. */
    void tapSeat(String idposto) {
        final float[] shift = new float[2];
        // Records the map's last translate(), which turns seat rects from grid to view
        // coordinates.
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
        // The last seat with this idposto wins; ids are expected to be unique.
        for (SeatMap s : seats()) if (s.getPosto().get("idposto").equals(idposto)) seat = s;
        assertNotNull(idposto, seat);
        float x = seat.getRect().exactCenterX() + shift[0], y = seat.getRect().exactCenterY() + shift[1];
        long t = SystemClock.uptimeMillis();
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP 80 ms after DOWN reads as a plain tap, well under Android's long-press timeout.
        map().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
