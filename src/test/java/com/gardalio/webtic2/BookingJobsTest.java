/*
 * Runs the three ways of taking seats for show 5001, plus the Back path from payment, asserting
 * both the dialogs and each seat's state on the server as it moves between free, locked, reserved
 * and sold. Each test starts from openSeatMap with a method string, taps seats on the drawn map
 * and confirms; endsOnTickets closes the flow on the Tickets tab.
 */
package com.gardalio.webtic2;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 9-11: reserve, Cinecard, buy by card; each ends on the Tickets tab. */
public class BookingJobsTest extends BookingTestCase {

    /** After the booking's confirmation: the Tickets tab lists it. */
    void endsOnTickets(String seats) {
        // The negative button closes the confirmation; the Tickets list then shows the seats as
        // the app joins them, such as "C5 - C6", and tab 3 is current.
        answer(BUTTON_NEGATIVE);
        waitForText("Posti: " + seats);
        assertEquals(3, activity.mTabHost.getCurrentTab());
    }

    @Test
    public void job9_reserve() {
        openSeatMap(R.string.Prenota);
        tapSeat("C5");
        choose("INTERO");
        tap(R.id.conferma);
        tap(R.id.conferma); // Prenota's
        // The message is also the assertion's text, so a failure shows what was actually said.
        assertTrue(message(), message().startsWith("Prenotazione confermata"));
        assertEquals("reserved", server.seatState("5001", "C5"));
        endsOnTickets("C5");
        assertTrue(shows("PRENOTAZIONE") && shows("Prezzo totale: 8,50 €"));
    }

    @Test
    public void job10_cinecard_emptyFieldAndWrongPinRefused() {
        openSeatMap(R.string.AcquistaCinecard);
        tapSeat("C5");
        tapSeat("C6");
        tap(R.id.conferma);
        type(R.id.numero, "1000200030004000");
        tap(R.id.acquista);
        // A card number without a PIN is refused before it reaches the server.
        assertEquals(str(R.string.CinecardMissing), message());
        answer(BUTTON_NEGATIVE);
        type(R.id.pin, "9999");
        tap(R.id.acquista);
        assertEquals("PIN della Cinecard errato", message());
        answer(BUTTON_NEGATIVE);
        // Neither refusal takes a seat: C5 is still free on the server.
        assertEquals("free", server.seatState("5001", "C5"));

        type(R.id.pin, "1234");
        tap(R.id.acquista);
        assertTrue(message(), message().contains("Ingressi residui: 8"));
        assertEquals("sold", server.seatState("5001", "C6"));
        endsOnTickets("C5 - C6");
        assertTrue(shows("CINECARD"));
    }

    /** Acquista: circuit, number, holder, CVV typed, expiry from the month/year picker. */
    void fillCard() {
        tap(R.id.type);
        assertEquals(Arrays.asList("VISA", "MASTERCARD"), items());
        choose("VISA");
        type(R.id.numero, "4111111111111111");
        type(R.id.titolare, "MARIO ROSSI");
        type(R.id.cvv2, "123");
        tap(R.id.expire);
        answer(BUTTON_POSITIVE);
        // The expiry is the picker's default, so only its form is checked: two digits, a space, a
        // year 20xx.
        assertTrue(text(R.id.expire), text(R.id.expire).matches("\\d\\d 20\\d\\d"));
    }

    @Test
    public void job11_buyByCard_lockedOnOpen_paymentRefusedReleases_acceptedBuys() {
        openSeatMap(R.string.AcquistaCC);
        tapSeat("C5");
        choose("INTERO");
        tap(R.id.conferma);
        // Confirming the seats for card payment already locks them, before any card data is
        // entered.
        assertEquals("locked", server.seatState("5001", "C5"));
        assertEquals("1", post("setBloccoPostiIPH", "idcinema=3560&iCodEvento=5001&sSessionId=other&listaPosti=C5"));
        fillCard();

        tap(R.id.acquista); // payments refused by default
        assertEquals(str(R.string.PaymentCCError), message());
        // A refused payment releases the lock.
        assertEquals("free", server.seatState("5001", "C5"));
        answer(BUTTON_NEGATIVE);

        // The same filled form is sent again, now accepted, with nothing retyped.
        server.setPaymentsAccepted(true);
        tap(R.id.acquista);
        assertEquals(str(R.string.PaymentOk), message());
        assertEquals("sold", server.seatState("5001", "C5"));
        endsOnTickets("C5");
        assertTrue(shows("ACQUISTO"));
    }

    @Test
    public void backBeforePayingReleasesTheSeatsAndGoesBackOneScreen() {
        openSeatMap(R.string.AcquistaCC);
        tapSeat("C5");
        choose("INTERO");
        tap(R.id.conferma);
        assertEquals("locked", server.seatState("5001", "C5"));
        back();
        waitFor(() -> activity.findViewById(R.id.mappa) != null);
        // Back from the payment form releases the locked seat.
        assertEquals("free", server.seatState("5001", "C5"));

        tap(R.id.conferma); // again, and this time the payment is refused, which frees the seats
        assertEquals("locked", server.seatState("5001", "C5"));
        fillCard();
        tap(R.id.acquista);
        answer(BUTTON_NEGATIVE);
        back(); // one Back: the seat map, not the showtimes
        waitForText(str(R.string.SelezionaPosti));
        assertTrue(activity.findViewById(R.id.mappa).isShown());
    }
}
