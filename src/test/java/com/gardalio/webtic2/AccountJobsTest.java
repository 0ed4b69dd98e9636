/*
 * Drives the account screens as a user would, checking what the dialogs say and what the server
 * object holds afterwards: login refusals, the password reminder, registration and activation,
 * Google and Facebook sign-in, and the profile edit. Most tests reach the login screen through
 * openLogin, the profile test through loginOnTab(4). Registration and profile edit are checked on
 * the server's stored user record, so a field sent under another key or format fails here. The
 * Google test account is cleared after every test so none carries into the next.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.gardalio.AppTestCase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6–7: login, password reminder, registration, social sign-in, profile edit. */
public class AccountJobsTest extends AppTestCase {

    /**
     * Runs after every test, pass or fail, so the account set by the Google sign-in test is not
     * left for the tests that follow.
     */
    @After
    public void noGoogleAccount() {
        GoogleSignIn.setTestAccount(null);
    }

    /**
     * An e-mail without a password is refused on the client; a wrong password then gets the
     * server's text, and the state stays logged out.
     */
    @Test
    public void loginRefusesEmptyFieldsBeforeAnyCallAndAWrongPasswordWithItsText() {
        openLogin();
        type(R.id.login_email, USER);
        activity.findViewById(R.id.login_accedi).performClick();
        assertNotNull(shownDialog()); // shown at once, with no call to wait for
        assertEquals("Inserisci l'indirizzo e-mail e la password.", message());
        dialog().dismiss();

        logIn(USER, "password2");
        assertEquals("E-mail o password errati.", message());
        assertFalse(state().getIsLogged());
    }

    /**
     * With the e-mail field empty the tap only asks for the address; once it is typed, the same
     * tap sends it and the confirmation names it.
     */
    @Test
    public void passwordReminderAsksForTheAddressThenSendsIt() {
        openLogin();
        tap(R.id.login_recupera);
        assertEquals("Inserisci l'indirizzo e-mail del tuo account: ti invieremo la password.", message());
        dialog().dismiss();
        type(R.id.login_email, USER);
        tap(R.id.login_recupera);
        assertEquals("La password è stata inviata all'indirizzo " + USER, message());
    }

    @Test
    public void registrationFromLoginThenTheNewUserLogsIn() {
        openLogin();
        tap(R.id.login_registrati);
        waitForScreen(RegistratiFragment.class);
        fill("anna.verdi@example.com", "Verdi");
        tap(R.id.registratiBtn);
        assertEquals("Registrazione completata. Ti invieremo un'e-mail per attivare l'account.", message());
        Map<String, String> anna = server.user("anna.verdi@example.com");
        // The picker date 1990, 4, 20 is 20 May because DatePicker months count from zero, hence
        // "19900520"; "La Spezia" is stored as "SP", and "_active" is "0" until activation.
        assertEquals(Arrays.asList("Anna", "Verdi", "F", "19900520", "SP", "IT", "segreta1", "0"), Arrays.asList(anna.get("nome"),
                anna.get("cognome"), anna.get("sesso"), anna.get("datanascita"), anna.get("provincia"), anna.get("nazione"),
                anna.get("password"), anna.get("_active")));

        // Ok asks for the activation e-mail, which the stand-in takes as the activation itself
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(LoginFragment.class);
        // The account is active only after that answer, so the login below can succeed.
        assertEquals("1", server.user("anna.verdi@example.com").get("_active"));
        logIn("anna.verdi@example.com", "segreta1");
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Anna Verdi");
    }

    @Test
    public void registrationRefusesAMissingFieldBeforeSending() {
        openLogin();
        tap(R.id.login_registrati);
        waitForScreen(RegistratiFragment.class);
        fill("anna.verdi@example.com", "");
        tap(R.id.registratiBtn);
        assertEquals("Inserisci il cognome.", message());
        // Lets queued work finish first, so the null below shows that no registration was sent,
        // not only that it had not arrived yet.
        idle();
        assertNull(server.user("anna.verdi@example.com"));
    }

    /**
     * The server maps the token to USER and the test account hands that token over, so the sign-in
     * result, even with an empty Intent, leads to the server's Google login and USER's welcome.
     */
    @Test
    public void googleSignInReachesTheServersGoogleLogin() {
        server.registerGoogleToken("google-id-token-1", USER);
        GoogleSignIn.setTestAccount(GoogleSignIn.newTestAccount("g-1", USER, "google-id-token-1", "Mario Rossi"));
        openLogin();
        tap(R.id.login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Mario Rossi");
        assertEquals(USER, state().getUsername());
    }

    @Test
    public void facebookSignInReachesTheServersFacebookLogin() throws Exception {
        server.registerFacebookToken("fb-token-1", USER);
        openLogin();
        tap(R.id.login_facebook);
        // the SDK's FacebookActivity answers with the token of the request it was given
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's login activity is not run; the test builds the result it would return from the
        // request the app put in the Intent.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "10001", Arrays.asList("email"),
                null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult is not public, so it is looked up with the request's runtime class as
        // its first parameter type and made accessible before invoke.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Bundle result = new Bundle();
        result.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(result));
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Mario Rossi");
    }

    @Test
    public void profileEditOpensPrefilledOnTheStoredDate_refusesAMistypedPassword_savesAChange() {
        loginOnTab(4);
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Mario Rossi");
        tap(R.id.modifica);
        waitForScreen(RegistratiFragment.class);
        assertEquals(Arrays.asList(USER, "Mario", "Rossi", "Maschio", "15-03-1980", "Via Garibaldi", "Roma"),
                Arrays.asList(text(R.id.email), text(R.id.nome), text(R.id.cognome), text(R.id.sesso),
                        text(R.id.datanascita), text(R.id.indirizzo), text(R.id.citta)));

        tap(R.id.datanascita);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // The stored date 15-03-1980 shows as month 2 because the picker counts months from zero.
        assertEquals(Arrays.asList(1980, 2, 15), Arrays.asList(picker.getDatePicker().getYear(),
                picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth()));
        // Month 3 is April, so the server must then hold "19800420" and the welcome screen
        // "20/04/1980".
        picker.updateDate(1980, 3, 20);
        answer(DialogInterface.BUTTON_POSITIVE);
        type(R.id.citta, "Sarzana");
        type(R.id.password2, "password2"); // a mistyped confirmation is refused
        tap(R.id.registratiBtn);
        assertEquals(str(R.string.RegPass2), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        type(R.id.password2, "password1");
        tap(R.id.registratiBtn);
        assertEquals("I tuoi dati sono stati aggiornati.", message());
        assertEquals("Sarzana", server.user(USER).get("citta"));
        assertEquals("19800420", server.user(USER).get("datanascita"));

        answer(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(WebticFragment.class);
        waitForText("Sarzana");
        assertTrue(texts(top().getView()).contains("20/04/1980"));
    }

    // -------------------------------------------------------------------------------------------

    private void openLogin() {
        // Tab 4 is the account tab, which shows the login screen while no one is logged in.
        startApp();
        activity.mTabHost.setCurrentTab(4);
        waitForScreen(LoginFragment.class);
    }

    /** Fills the registration form as a user would, the pickers included. */
    private void fill(String email, String cognome) {
        // values[i] is typed into fields[i], so the two arrays must keep the same order and
        // length; e-mail and password appear twice for their confirmation fields.
        int[] fields = {R.id.email, R.id.email2, R.id.password, R.id.password2, R.id.nome, R.id.cognome,
                R.id.luogonascita, R.id.indirizzo, R.id.civico, R.id.cap, R.id.citta};
        String[] values = {email, email, "segreta1", "segreta1", "Anna", cognome, "Sarzana", "Via Mazzini", "3", "19038", "Sarzana"};
        for (int i = 0; i < fields.length; i++) {
            type(fields[i], values[i]);
        }
        // Sex and province are picked from lists and the date from its picker, not typed.
        tap(R.id.sesso);
        choose("Femmina");
        tap(R.id.datanascita);
        ((DatePickerDialog) dialog()).updateDate(1990, 4, 20);
        answer(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.provincia);
        choose("La Spezia");
        tap(R.id.cons1check);
        tap(R.id.radio2ok);
        tap(R.id.radio3ko);
    }
}
