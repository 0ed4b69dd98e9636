package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6–7: login, password reminder, registration, social sign-in, profile edit. */
public class AccountJobsTest extends JobsTestCase {

    private static final String MARIO = "mario.rossi@example.com";

    @After
    public void noGoogleAccount() {
        GoogleSignIn.setTestAccount(null);
    }

    @Test
    public void aRegisteredUserLogsInFromTheAccountTab() {
        logIn(openLogin(), MARIO, "password1");
        View account = waitForScreen(WebticFragment.class).getView();
        waitForText("Benvenuto Mario Rossi");
        assertTrue(texts(account).containsAll(Arrays.asList(MARIO, "Maschio", "15/03/1980", "Roma", "00184")));
    }

    @Test
    public void loginRefusesEmptyFieldsBeforeAnyCallAndAWrongPasswordWithItsText() {
        LoginFragment login = openLogin();
        type(login.getView(), R.id.login_email, MARIO);
        login.getView().findViewById(R.id.login_accedi).performClick();
        // shown at once, with no call to wait for
        assertEquals("Inserisci l'indirizzo e-mail e la password.", message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        logIn(login, MARIO, "password2");
        assertEquals("E-mail o password errati.", message(waitForDialog()));
        assertFalse(state().getIsLogged());
    }

    @Test
    public void passwordReminderAsksForTheAddressThenSendsIt() {
        LoginFragment login = openLogin();
        tap(login.getView().findViewById(R.id.login_recupera));
        assertEquals("Inserisci l'indirizzo e-mail del tuo account: ti invieremo la password.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(login.getView(), R.id.login_email, MARIO);
        tap(login.getView().findViewById(R.id.login_recupera));
        assertEquals("La password è stata inviata all'indirizzo " + MARIO, message(waitForDialog()));
    }

    @Test
    public void registrationFromLoginThenTheNewUserLogsIn() {
        tap(openLogin().getView().findViewById(R.id.login_registrati));
        RegistratiFragment form = waitForScreen(RegistratiFragment.class);
        fill(form.getView(), "anna.verdi@example.com", "Verdi");
        tap(form.getView().findViewById(R.id.registratiBtn));
        AlertDialog done = waitForDialog();
        assertEquals("Registrazione completata. Ti invieremo un'e-mail per attivare l'account.", message(done));
        Map<String, String> anna = server.user("anna.verdi@example.com");
        assertEquals(Arrays.asList("Anna", "Verdi", "F", "19900520", "SP", "IT", "segreta1", "0"), Arrays.asList(anna.get("nome"),
                anna.get("cognome"), anna.get("sesso"), anna.get("datanascita"), anna.get("provincia"), anna.get("nazione"),
                anna.get("password"), anna.get("_active")));

        // Ok asks for the activation e-mail, which the stand-in takes as the activation itself
        press(done, DialogInterface.BUTTON_NEGATIVE);
        LoginFragment login = waitForScreen(LoginFragment.class);
        assertEquals("1", server.user("anna.verdi@example.com").get("_active"));
        logIn(login, "anna.verdi@example.com", "segreta1");
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Anna Verdi");
    }

    @Test
    public void registrationRefusesAMissingFieldBeforeSending() {
        tap(openLogin().getView().findViewById(R.id.login_registrati));
        RegistratiFragment form = waitForScreen(RegistratiFragment.class);
        fill(form.getView(), "anna.verdi@example.com", "");
        tap(form.getView().findViewById(R.id.registratiBtn));
        assertEquals("Inserisci il cognome.", message(ShadowAlertDialog.getLatestAlertDialog()));
        idle();
        assertNull(server.user("anna.verdi@example.com"));
    }

    @Test
    public void googleSignInReachesTheServersGoogleLogin() {
        server.registerGoogleToken("google-id-token-1", MARIO);
        GoogleSignIn.setTestAccount(GoogleSignIn.newTestAccount("g-1", MARIO, "google-id-token-1", "Mario Rossi"));
        tap(openLogin().getView().findViewById(R.id.login_google));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Mario Rossi");
        assertEquals(MARIO, state().getUsername());
    }

    @Test
    public void facebookSignInReachesTheServersFacebookLogin() throws Exception {
        server.registerFacebookToken("fb-token-1", MARIO);
        tap(openLogin().getView().findViewById(R.id.login_facebook));
        // the SDK's FacebookActivity answers with the token of the request it was given
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "10001", Arrays.asList("email"),
                null, AccessTokenSource.WEB_VIEW, null, null, null);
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
    public void profileEditOpensPrefilledOnTheStoredDateAndSavesAChange() {
        logIn(openLogin(), MARIO, "password1");
        WebticFragment account = waitForScreen(WebticFragment.class);
        waitForText("Benvenuto Mario Rossi");
        tap(account.getView().findViewById(R.id.modifica));
        View form = waitForScreen(RegistratiFragment.class).getView();
        assertEquals(Arrays.asList(MARIO, "Mario", "Rossi", "Maschio", "15-03-1980", "Via Garibaldi", "Roma"),
                Arrays.asList(text(form, R.id.email), text(form, R.id.nome), text(form, R.id.cognome), text(form, R.id.sesso),
                        text(form, R.id.datanascita), text(form, R.id.indirizzo), text(form, R.id.citta)));

        tap(form.findViewById(R.id.datanascita));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(1980, 2, 15), Arrays.asList(picker.getDatePicker().getYear(),
                picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth()));
        picker.updateDate(1980, 3, 20);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        type(form, R.id.citta, "Sarzana");
        tap(form.findViewById(R.id.registratiBtn));
        AlertDialog saved = waitForDialog();
        assertEquals("I tuoi dati sono stati aggiornati.", message(saved));
        assertEquals("Sarzana", server.user(MARIO).get("citta"));
        assertEquals("19800420", server.user(MARIO).get("datanascita"));

        press(saved, DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(WebticFragment.class);
        waitForText("Sarzana");
        assertTrue(texts(top().getView()).contains("20/04/1980"));
    }

    // -------------------------------------------------------------------------------------------

    private LoginFragment openLogin() {
        startApp();
        activity.mTabHost.setCurrentTab(4);
        return waitForScreen(LoginFragment.class);
    }

    private void logIn(LoginFragment login, String email, String password) {
        type(login.getView(), R.id.login_email, email);
        type(login.getView(), R.id.login_password, password);
        tap(login.getView().findViewById(R.id.login_accedi));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills the registration form as a user would, the pickers included. */
    private void fill(View form, String email, String cognome) {
        int[] fields = {R.id.email, R.id.email2, R.id.password, R.id.password2, R.id.nome, R.id.cognome,
                R.id.luogonascita, R.id.indirizzo, R.id.civico, R.id.cap, R.id.citta};
        String[] values = {email, email, "segreta1", "segreta1", "Anna", cognome, "Sarzana", "Via Mazzini", "3", "19038", "Sarzana"};
        for (int i = 0; i < fields.length; i++) {
            type(form, fields[i], values[i]);
        }
        tap(form.findViewById(R.id.sesso));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(form.findViewById(R.id.datanascita));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 20);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        tap(form.findViewById(R.id.provincia));
        AlertDialog province = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(province).clickOnItem(Arrays.asList(shadowOf(province).getItems()).indexOf("La Spezia"));
        tap(form.findViewById(R.id.cons1check));
        tap(form.findViewById(R.id.radio2ok));
        tap(form.findViewById(R.id.radio3ko));
    }
}
