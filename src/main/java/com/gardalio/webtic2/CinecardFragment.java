/*
 * Shows a form where the user enters a card number and PIN to make a reservation, above the
 * poster, title and cinema name of the film currently held in the shared state manager.
 * onCreateView does all the wiring: it gets the MyStateManager through the application context,
 * builds the poster URL from the current film and cinema, and sets a click handler that sends
 * number and PIN through APISetCardReservation. Each callback posts its work with runOnUiThread
 * before touching views, then shows a confirmation, the server's own error message or a generic
 * server error. Confirming switches the tab host to tab 3 and replaces the current fragment with a
 * bookings or tickets screen. setupUI walks the view tree so that touching outside a text field
 * hides the keyboard.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APISetCardReservation;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinecardFragment extends Fragment {

    private ActionBar actionBar;
    private TextView title;
    private boolean loaded = false;
    private View rootView;

    /**
     * Shared selection and navigation state, fetched in onCreateView; the poster code and the
     * purchase handler both read the current film and cinema from it.
     */
    private MyStateManager stateManager;

    /**
     * Looked up once in onCreateView and read only when the purchase button is clicked.
     */
    private EditText numero;
    private EditText pin;

    /**
     * Poster URL built in onCreateView from either the film hash or the cinema and event ids.
     */
    private String locUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_cinecard, container, false);

        setHasOptionsMenu(false);
        // Rebuilds the activity menu, so items left by a previous fragment go away now that this
        // one reports no options menu.
        getActivity().invalidateOptionsMenu();
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cast requires the application object to be a DataManager; any other application
        // class makes this throw ClassCastException.
        stateManager = ((DataManager) this.getActivity().getApplicationContext()).getStateManager();

        // Runs before the fields are looked up; it installs keyboard-hiding touch listeners on
        // every non-EditText view inside the scroll view.
        setupUI(rootView.findViewById(R.id.scrollview));

        numero = (EditText) rootView.findViewById(R.id.numero);
        pin = (EditText) rootView.findViewById(R.id.pin);

        Button acquista = (Button) rootView.findViewById(R.id.acquista);
        acquista.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty, or no request is sent and the CinecardMissing
                // dialog is shown instead. Nothing is trimmed, so a single space counts as filled
                // in.
                if (numero.getText().length() > 0 && pin.getText().length() > 0) {
                    APISetCardReservation setCardReservation = new APISetCardReservation(getActivity(), new APISetCardReservation.APISetCardReservationCallback() {
                        @Override
                        public void onAPISetCardReservationOk(final HashMap<String, String> array) {
                            // If the fragment was detached before the response arrived,
                            // getActivity() is null and the result is dropped without any dialog.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success needs a status of exactly "OK"; the dialog text
                                        // is the message the server returned with it.
                                        if (array.get("status") != null && array.get("status").equals("OK")) {
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                                            // Not cancelable, so pressing Ok is the only way out,
                                            // and that press is also what triggers navigation.
                                            builder2.setMessage(array.get("message")).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
                                                            Bundle args = new Bundle();
                                                            // The id of the current cinema is passed on; without
                                                            // one, single-cinema mode passes the fixed id, as the
                                                            // poster code below does.
                                                            args.putSerializable("cinema", stateManager.getCurCinema() != null ? stateManager.getCurCinema().get("id_cinema") : Constants.SingleCinema ? Constants.IdCinema : null);

                                                            // Both branches pass the same cinema argument;
                                                            // single-cinema mode goes straight to the bookings
                                                            // list, otherwise the tickets screen is shown.
                                                            if (Constants.SingleCinema) {
                                                                MyPrenotazioniFragment f = new MyPrenotazioniFragment();
                                                                f.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(f, false);
                                                            }
                                                            else {
                                                                TicketsFragment f = new TicketsFragment();
                                                                f.setArguments(args);
                                                                stateManager.getCurFragment().replaceFragment(f, false);
                                                            }

                                                        }
                                                    });
                                            AlertDialog alert2 = builder2.create();
                                            alert2.show();
                                        }
                                        else if (array.get("message") != null && !array.get("message").trim().equals("")) {
                                            // Reached when the status is not OK but the server
                                            // sent a non-blank message, which is shown as is; a
                                            // missing or blank message falls through to the
                                            // generic server error.
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                                            builder2.setMessage(array.get("message")).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alert2 = builder2.create();
                                            alert2.show();
                                        }
                                        else {
                                            loadError();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAPISetCardReservationError(String error) {
                            // The error text is ignored; the user always sees the generic server
                            // error dialog.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadError();
                                    }
                                });
                            }

                        }
                    });
                    // Raw field text is sent; the outcome comes back only through the callback
                    // above.
                    setCardReservation.getFullData(numero.getText().toString(), pin.getText().toString());
                }
                else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setMessage(getString(R.string.CinecardMissing)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert2 = builder2.create();
                    alert2.show();
                }
            }
        });

        SimpleDraweeView preview = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // Poster lookup: a non-blank film hash wins; otherwise the current cinema and film ids are
        // used; with neither, or with no current film, idcinema and idevento stay "0" and hash
        // stays empty.
        String hash = "";
        String idcinema = "0";
        String idevento = "0";
        // The hash must exist and be non-blank after trimming. Example: HashTitoloFilm "  " with a
        // current cinema whose id_cinema is "12" and a film iCodFilm of "345" gives idcinema=12,
        // idevento=345 and an empty hash.
        if (stateManager.getCurFilm() != null && stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")) {
            hash = stateManager.getCurFilm().get("HashTitoloFilm");
        }
        else if (stateManager.getCurFilm() != null && stateManager.getCurCinema() != null) {
            idcinema = stateManager.getCurCinema().get("id_cinema");
            idevento = stateManager.getCurFilm().get("iCodFilm");
        }
        else if (stateManager.getCurFilm() != null && Constants.SingleCinema) {
            idcinema = Constants.IdCinema;
            idevento = stateManager.getCurFilm().get("iCodFilm");
        }

        // All three lookup values are always present in the query, using "0" or an empty hash when
        // unused, alongside fixed t and i parameters.
        locUrl = "https://mobile.cinema.example/mobile/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + idevento + "&t=0&i=png-l&hash=" + hash;
        preview.setImageURI(locUrl);
        // The drawee view fetches the image itself, so the separate progress bar is hidden at
        // once.
        preview.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null) {
            TextView film = (TextView) rootView.findViewById(R.id.titolo);
            // toUpperCase uses the device's default locale.
            film.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }
        if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
            TextView cinema = (TextView) rootView.findViewById(R.id.cinema);
            // Lower-casing first and then capitalizing each word normalises the name, e.g. "CINEMA
            // ROMA" becomes "Cinema Roma".
            cinema.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
        }

        return rootView;
    }

    /**
     * Runs after onCreateView; sets a custom title layout, a background colour from Constants and
     * a transparent icon on the support action bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // actionbar
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Without a support action bar the whole setup is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);

            // Color.parseColor throws IllegalArgumentException if the constant is not a colour
            // string it understands.
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    Color.parseColor(Constants.ActionBarColor)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setIcon(new ColorDrawable(
                    getResources().getColor(android.R.color.transparent)));

            ((TextView) actionBar.getCustomView().findViewById(
                    R.id.actionBarTitle)).setText(getString(R.string.Cinecard));
        }
    }

    /**
     * Generic server error dialog; pressing Ok only closes it and offers no retry.
     */
    private void loadError() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert2 = builder2.create();
        alert2.show();
    }

    /**
     * Recursive: each level attaches the listener, and a ViewGroup also recurses into every child,
     * so the whole subtree is covered.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Replaces any touch listener the view already had; returning false lets the touch
            // continue to the view's normal handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);

            }

        }

    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens.
     * It needs the fragment to be attached, because getActivity() is used directly.
     */
    private void hideKeyb() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    public void onResume() {
        super.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
