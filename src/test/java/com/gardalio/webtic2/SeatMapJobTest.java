/*
 * Exercises the seat-map booking step through BookingTestCase helpers. openSeatMap reaches the map
 * through the given action button, and tapSeat picks a seat by its id. After each tap the test
 * checks the fare chooser, the total, the seat list and the confirm button. The tests cover
 * occupied seats, the adjacency and group-size rules, Cinecard's refusal of VIP seats, and a
 * sector with no fares. That last hall reply is served by answering only inside a
 * try-with-resources block.
 */
package com.gardalio.webtic2;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import java.util.Arrays;

import org.junit.Test;

/** Job 8: the seat map (MappaFragment, MapCustom, SeatMap) and the seat rules it applies. */
public class SeatMapJobTest extends BookingTestCase {

    @Test
    public void job8_seatsFromTheStandIn_faresAsked_totalAndList_legend_confirm() {
        openSeatMap(R.string.Prenota); // not logged in: the login screen comes first
        assertTrue(shows("IL GRANDE VIAGGIO") && shows("CINEMA DEMO"));
        // 6 × 10 + 2 × 8 = 76 seats.
        assertEquals(76, seats().size()); // SALA 1: 6 rows of 10 NORMALE, 2 of 8 VIP

        tapSeat("C5");
        assertEquals(Arrays.asList("INTERO", "RIDOTTO"), items()); // the SKIN fare is not offered
        choose("RIDOTTO");
        // One RIDOTTO costs 6,50; adding an INTERO makes 15,00, so the INTERO fare is 8,50.
        assertEquals("6,50 €", text(R.id.prezzo_value));
        tapSeat("C6");
        choose("INTERO");
        assertEquals("15,00 €", text(R.id.prezzo_value));
        assertEquals("C5 - C6", text(R.id.posti_value));

        activity.findViewById(R.id.action_maplegenda).performClick();
        idle();
        // The legend is a PopupWindow, so it is read from the application shadow rather than from
        // the view tree.
        PopupWindow legend = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(legend.isShowing());
        assertTrue(texts(legend.getContentView()).containsAll(Arrays.asList("LEGENDA POSTI", "NORMALE", "VIP")));
        legend.dismiss();

        // Confirming returns to the booking summary, which must show both seats and the 15,00
        // total.
        tap(R.id.conferma);
        waitForText(str(R.string.Prenota));
        assertTrue(shows("C5 - C6") && shows("15,00 €"));
    }

    @Test
    public void occupiedSeatIsNotTakenAndAFirstPickInItsRowMustTouchIt() {
        // C5 is booked on the server for event 5001 before the map loads, so it arrives as
        // occupied.
        reservedElsewhere("3560", "5001", "C5[1]");
        openSeatMap(R.string.AcquistaCinecard); // Cinecard: no fare to choose

        tapSeat("C5");
        // No dialog and an empty seat list: a tap on an occupied seat is ignored.
        assertNull(shownDialog());
        assertEquals("", text(R.id.posti_value));
        tapSeat("C1"); // would leave C2-C4 between it and C5
        assertEquals(str(R.string.PostiAdiacenti), message());
        // Dismissing the warning leaves C1 unselected.
        answer(BUTTON_NEGATIVE);
        tapSeat("C6");
        // C6 touches the occupied C5, so it is accepted as a first pick in that row.
        assertEquals("C6", text(R.id.posti_value));
        assertTrue(activity.findViewById(R.id.conferma).isEnabled());
    }

    @Test
    public void atMostEightAdjacentSeats_releasedOnlyFromAnEnd_cinecardRefusesVip() {
        openSeatMap(R.string.AcquistaCinecard);
        for (int c = 1; c <= 9; c++) tapSeat("A" + c);
        assertEquals("A1 - A2 - A3 - A4 - A5 - A6 - A7 - A8", text(R.id.posti_value)); // the ninth is ignored

        // Removing A4 would split the group, so it is refused with the adjacency warning.
        tapSeat("A4"); // from the middle of the group
        assertEquals(str(R.string.PostiAdiacenti), message());
        answer(BUTTON_NEGATIVE);
        // A8 is at the end of the group, so it is released.
        tapSeat("A8");
        assertEquals("A1 - A2 - A3 - A4 - A5 - A6 - A7", text(R.id.posti_value));
        // A8 and A9 are free between the group and A10, so A10 is refused.
        tapSeat("A10"); // not next to the group
        assertEquals(str(R.string.PostiAdiacenti), message());
        answer(BUTTON_NEGATIVE);
        tapSeat("G5");
        // G5 is in the VIP rows, which a Cinecard purchase refuses; the selection is unchanged
        // afterwards.
        assertEquals(str(R.string.NoCinecardVip), message());
        answer(BUTTON_NEGATIVE);
        assertEquals("A1 - A2 - A3 - A4 - A5 - A6 - A7", text(R.id.posti_value));
    }

    @Test
    public void cinecardTakesASeatOfASectorWithoutFares() throws Exception {
        // One sector with an empty prezzi element and two seats, so a Cinecard seat must be taken
        // without any fare list.
        String hall = "<SalaEvento><idevento>5001</idevento><min_colonna>1</min_colonna><max_colonna>2</max_colonna>"
                + "<min_fila>1</min_fila><max_fila>1</max_fila><settori><settore nome=\"GALLERIA\" odp=\"3\"><prezzi></prezzi><posti>"
                + "<posto idposto=\"A1\" fila=\"1\" colonna=\"1\" status=\"0\" tipologia=\"NORMALE\"/>"
                + "<posto idposto=\"A2\" fila=\"1\" colonna=\"2\" status=\"0\" tipologia=\"NORMALE\"/>"
                + "</posti></settore></settori></SalaEvento>";
        try (AutoCloseable route = answering("_getMappaPerformanceIPH", hall)) {
            openSeatMap(R.string.AcquistaCinecard);
            tapSeat("A1");
            assertEquals("A1", text(R.id.posti_value));
        }
    }
}
