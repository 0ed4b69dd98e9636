/*
 * Tests the Tickets and Account tabs against the server provided by BookingTestCase. Each test
 * first puts bookings on the server with reservedElsewhere or post, then logs in on tab 3 or 4 and
 * checks the lists, details and profile built from the replies. Some tests swap one server reply
 * with answering to supply missing or empty fields. Server state read back through seatState and
 * user confirms that a cancellation or an account deletion reached the server.
 */
package com.gardalio.webtic2;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 12-13: my bookings and a ticket's detail (Tickets tab), the account (Account tab). */
public class TicketsAccountJobsTest extends BookingTestCase {

    /**
     * The logout dialog's confirming answer is the negative button; the helper then waits for the
     * login screen.
     */
    void logsOut() {
        tap(R.id.logout);
        assertEquals(str(R.string.LogoutMessage), message());
        answer(BUTTON_NEGATIVE); // Sì
        waitForLogin();
    }

    @Test
    public void refreshingAnEmptyBookingsListStopsTheSpinner() throws Exception {
        loginOnTab(3);
        View bookings = waitForScreen(MyPrenotazioniFragment.class).getView();
        // settle lets the first load finish, so the pull starts a fresh refresh.
        settle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) bookings.findViewById(R.id.swipe1);
        // The pull turns the spinner on; the test then waits until the empty reply stops it and
        // the empty view is shown.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(bookings.findViewById(R.id.prenotazioni_empty).isShown());
    }

    @Test
    public void job12_bookingsGrouped_detailWithBarcode_cancelFreesTheSeats_logout() {
        reservedElsewhere("3560", "5001", "C5[1];C6[2]");
        // A Cinecard sale of B3 for event 5021, paid with card and PIN, for the same user.
        post("_setCardReservationTrackId", "idcinema=3560&iCodEvento=5021&udid=" + USER
                + "&sCardNumber=1000200030004000&sPin=1234&elencoPosti=B3[0]");
        loginOnTab(3);
        // C5 and C6 were reserved together, so they appear as one booking of two seats.
        waitForText("Posti: C5 - C6"); // one booking of two seats
        assertTrue(shows("Prezzo totale: 15,00 €") && shows("Posti: B3"));

        tap("Posti: C5 - C6");
        assertTrue(shows("PRENOTAZIONE") && shows(str(R.string.CodiceBarreRitiro)));
        // The barcode image is drawn 1500 px wide.
        assertEquals(1500, ((ImageView) activity.findViewById(R.id.cell_barcode)).getDrawable().getIntrinsicWidth());
        assertTrue(texts(root()).toString(), texts(root()).toString().contains("POSTO: C5"));
        tap(R.id.trash);
        assertEquals(str(R.string.SicuroCancellaPreno), message());
        // In this dialog the confirming answer is the neutral button.
        answer(BUTTON_NEUTRAL); // Sì
        waitFor(() -> !shows("Posti: C5 - C6") && shows("Posti: B3"));
        // The cancellation must free both seats on the server, not just remove the row.
        assertEquals("free", server.seatState("5001", "C5"));
        assertEquals("free", server.seatState("5001", "C6"));

        tap("Posti: B3"); // a sale: its fiscal rows come from the server
        waitForText("CINECARD");
        assertTrue(texts(root()).toString(), texts(root()).toString().contains("TIPO BIGLIETTO: CINECARD"));
        // A sale offers no trash button, so it cannot be cancelled.
        assertFalse(activity.findViewById(R.id.trash).isShown());
        logsOut();
    }

    @Test
    public void job13_profile_historyByCinema_logout() {
        reservedElsewhere("3560", "5001", "C5[1];C6[2]");
        // Bookings at two cinemas, so the history shows one group per cinema.
        reservedElsewhere("3561", "5101", "A1[1]");
        loginOnTab(4);
        waitForText(USER);
        assertTrue(texts(root()).toString(), shows("Benvenuto Mario Rossi") && shows("15/03/1980") && shows("Maschio"));

        tap(R.id.consulta);
        waitForText("Cinema Demo Due");
        assertTrue(shows("Cinema Demo"));
        ((ExpandableListView) activity.findViewById(R.id.storico_ListView)).expandGroup(0);
        waitForText("IL GRANDE VIAGGIO");
        assertTrue(shows("Posti: C5 - C6"));
        back();
        waitForText(USER);
        logsOut();
    }

    @Test
    public void historyWithAnOrderMissingItsTimeListsBoth() throws Exception {
        // The second reservation has no ora_evento; both titles must still be listed.
        String history = "<InfoReservations><Reservation><cinema>CINEMA DEMO</cinema><titolo>IL GRANDE VIAGGIO</titolo>"
                + "<data_evento>15-03-2030</data_evento><ora_evento>18:00</ora_evento><posti>C5</posti></Reservation>"
                + "<Reservation><cinema>CINEMA DEMO</cinema><titolo>NOTTE DI STELLE</titolo>"
                + "<data_evento>16-03-2030</data_evento><posti>B3</posti></Reservation></InfoReservations>";
        try (AutoCloseable route = answering("_getAllTransactionFromWebDbByEmail", history)) {
            loginOnTab(4);
            waitForText(USER);
            tap(R.id.consulta);
            waitForText("Cinema Demo");
            ((ExpandableListView) activity.findViewById(R.id.storico_ListView)).expandGroup(0);
            waitForText("IL GRANDE VIAGGIO");
            assertTrue(shows("NOTTE DI STELLE"));
        }
    }

    /** A profile reply without sex and birth date, and with an empty city after the postcode. */
    @Test
    public void profileWithMissingAndEmptyFieldsShowsThemEmptyAndOpensForEditing() throws Exception {
        // No sesso or data_nascita elements, and an empty citta element.
        String profile = "<UserData><nome>Mario</nome><cognome>Rossi</cognome><cap>00184</cap><citta /></UserData>";
        try (AutoCloseable route = answering("_getDatiIscrizione", profile)) {
            loginOnTab(4);
            waitForText("Benvenuto Mario Rossi");
            // Concatenating the three fields gives "" only when each one is empty.
            assertEquals("", text(R.id.sesso) + text(R.id.datanascita) + text(R.id.citta));
            tap(R.id.modifica);
            waitForScreen(RegistratiFragment.class);
            assertEquals(Arrays.asList("Mario", "", ""), Arrays.asList(text(R.id.nome), text(R.id.sesso), text(R.id.datanascita)));
        }
    }

    @Test
    public void bookingsAndHistoryOfAnAddressWithAPlus() throws Exception {
        // The form encodes '+' as %2B and '@' as %40, so the plus survives form decoding.
        String email = "anna+cinema@example.com", form = "email=anna%2Bcinema%40example.com";
        // The registration reply "0" is taken as success.
        assertEquals("0", post("_setIscrizione", form + "&pwd=password2&nome=Anna&cognome=Bianchi&sesso=F&data_nascita=01-02-1990"));
        new URL("http://www.cinemaservice.example/wtjsonservices.ashx?wtid=sendConfirmAccount&" + form).openStream().close();
        // substring(6) drops "email=", so the udid carries the encoded address.
        assertTrue(post("_setReservationTRMTrackId", "idcinema=3560&iCodEvento=5001&udid=" + form.substring(6) + "&elencoPosti=C5[1]").contains("OK"));
        startApp();
        activity.mTabHost.setCurrentTab(3);
        logIn(email, "password2");
        // The booking made under the plus address is found after logging in.
        waitForText("Posti: C5");

        activity.mTabHost.setCurrentTab(4);
        waitForText(email);
        tap(R.id.consulta);
        waitForText("Cinema Demo");
        ((ExpandableListView) activity.findViewById(R.id.storico_ListView)).expandGroup(0);
        waitForText("IL GRANDE VIAGGIO");
    }

    @Test
    public void deletingTheAccountDisablesItAndLogsOut() {
        loginOnTab(4);
        waitForText(USER);
        tap(R.id.trash);
        assertEquals(str(R.string.CancAccountMsg), message());
        answer(BUTTON_NEGATIVE); // Sì
        // A second message confirms the account is disabled, and the server marks the user's
        // _disabled field as "1".
        assertEquals(str(R.string.AccuDisableOk), message());
        assertEquals("1", server.user(USER).get("_disabled"));
        answer(BUTTON_NEGATIVE);
        waitForLogin();
    }
}
