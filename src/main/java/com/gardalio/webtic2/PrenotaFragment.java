/*
 * Shows a booking summary for the event, film, cinema, price and seats held in the
 * application-wide state manager, and submits the reservation when the confirm button is pressed.
 * onCreateView fills the labels and the poster; the button calls prenota, which sends the request
 * through APISetReservation. Its callbacks move to the UI thread and show a confirmation dialog,
 * the server's error message, or the generic error from loadError. The Retry button in loadError
 * calls prenota again, so each retry is a new request. onViewCreated sets the action bar title,
 * and the remaining lifecycle overrides only call super.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APISetReservation;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Summary and confirmation screen for one reservation; every value it shows is read from the
 * shared state manager, not from fragment arguments.
 */
public class PrenotaFragment extends Fragment {
    private boolean loaded=false;
    /**
     * Taken from the application context in onCreateView and used again when the success dialog
     * picks the cinema id and the fragment host, so onCreateView must have run first.
     */
    private MyStateManager stateManager;
    private TextView title;
    private View rootView;
    private ActionBar actionBar;
    /**
     * Poster URL built in onCreateView from the film hash or the cinema and event ids.
     */
    private String locUrl;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public PrenotaFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Get resources
        rootView = inflater.inflate(R.layout.fragment_prenota, container, false);

        // This screen has no menu items of its own; invalidating makes the activity rebuild its
        // options menu without any left from the previous screen.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        //Show tabs
        ((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        //Force portrait
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Get state manager
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        // Date
        TextView dataLabel = (TextView) rootView.findViewById(R.id.data_label);
        // The label text comes from the layout and gets a colon appended; the view is inflated
        // fresh each time, so the colon is never doubled.
        dataLabel.setText(dataLabel.getText()+":");
        TextView dataText = (TextView) rootView.findViewById(R.id.data_value);
        // sDataSolare is expected as day/month/year. If parsing fails, dataIni stays null and the
        // value keeps its layout text. Otherwise it is shown as weekday, day, full month name and
        // year in the default locale, upper-cased.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dataIni = null;
        try {
            dataIni = sdf.parse(stateManager.getCurEvento().get("sDataSolare").toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(dataIni!=null) dataText.setText(new SimpleDateFormat("EEEE dd MMMM yyyy").format(dataIni).toUpperCase());

        // Orario
        TextView orarioLabel = (TextView) rootView.findViewById(R.id.ora_label);
        orarioLabel.setText(orarioLabel.getText()+":");
        TextView orarioText = (TextView) rootView.findViewById(R.id.ora_value);
        // The start time is shown exactly as stored in the event map.
        orarioText.setText(stateManager.getCurEvento().get("sOraInizio"));

        // Sala
        TextView salaLabel = (TextView) rootView.findViewById(R.id.sala_label);
        salaLabel.setText(salaLabel.getText()+":");
        TextView salaText = (TextView) rootView.findViewById(R.id.sala_value);
        // A non-empty room name wins, with the "SALA " prefix stripped, so "SALA 2" shows as "2";
        // otherwise the room code is shown.
        if (stateManager.getCurEvento().get("sala") != null && !stateManager.getCurEvento().get("sala").equals("")) {
            salaText.setText(stateManager.getCurEvento().get("sala").replace("SALA ", ""));
        }else{
            // Fallback when the room name is null or empty.
            salaText.setText(stateManager.getCurEvento().get("iCodSala"));
        }

        // Prezzo
        TextView prezzoLabel = (TextView) rootView.findViewById(R.id.prezzo_label);
        prezzoLabel.setText(prezzoLabel.getText()+":");
        TextView prezzoText = (TextView) rootView.findViewById(R.id.prezzo_value);
        // The pattern "0.00" always gives two decimals and no grouping, and any dot becomes a
        // comma, so a price of 7.5 shows as "7,50 €".
        prezzoText.setText(new DecimalFormat("0.00").format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

        // Posti
        TextView postiLabel = (TextView) rootView.findViewById(R.id.posti_label);
        postiLabel.setText(postiLabel.getText()+":");
        TextView postiText = (TextView) rootView.findViewById(R.id.posti_value);
        // Seat ids are joined with " - " and upper-cased, so "a5" and "a6" become "A5 - A6"; with
        // no seats the value is empty.
        String postiStr = "";
        for(int i = 0; i < stateManager.getCurPosti().size(); i++){
            postiStr += stateManager.getCurPosti().get(i).getPosto().get("idposto");
            if(i < stateManager.getCurPosti().size() - 1){
                postiStr += " - ";
            }
        }
        postiText.setText(postiStr.toUpperCase());

        //Locandina
        SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar progressBarLoc = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);
        String hash = "";
        String idcinema = "0";
        String idevento = "0";
        // A non-blank title hash is enough on its own to select the poster; idcinema and idevento
        // stay "0" in that case. Without a hash they are taken from the current cinema, or from
        // the fixed single-cinema id, and if neither applies, or there is no current film, all
        // three stay at their defaults.
        if(stateManager.getCurFilm() != null && stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")){
            hash = stateManager.getCurFilm().get("HashTitoloFilm");
        }else if(stateManager.getCurFilm() != null){
            if(stateManager.getCurCinema() != null){
                idcinema = stateManager.getCurCinema().get("id_cinema");
                idevento = stateManager.getCurFilm().get("iCodFilm");
            }else if(Constants.SingleCinema){
                idcinema = Constants.IdCinema;
                idevento = stateManager.getCurFilm().get("iCodFilm");
            }
        }

        // The poster is picked by whichever parameters were set above; the others keep their
        // defaults ("0" or the empty hash).
        locUrl = "https://mobile.cinema-app.example/mobile/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + idevento + "&t=0&i=png-l&hash=" + hash;
        locandina.setImageURI(locUrl);

        // The image view loads the URL by itself, so the spinner is hidden at once instead of
        // waiting for the image.
        locandina.setVisibility(View.VISIBLE);
        progressBarLoc.setVisibility(View.GONE);

        // Titolo Film
        if(stateManager.getCurFilm() != null && stateManager.getCurFilm().get("TitoloFilm") != null){
            TextView titoloText = (TextView) rootView.findViewById(R.id.titolo);
            titoloText.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        // Cinema
        if(stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null){
            TextView cinemaText = (TextView) rootView.findViewById(R.id.cinema);
            // The name is lower-cased and each word capitalized, so "CINEMA CENTRALE" shows as
            // "Cinema Centrale".
            cinemaText.setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()));
        }

        //Click listener (prenota)
        Button button = (Button) rootView.findViewById(R.id.conferma);
        // Each tap calls prenota, which builds and sends a new request.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prenota();
            }
        });

        return rootView;
    }

    //Prenota
    private void prenota(){
        // The callbacks check getActivity() first, so a result that arrives after the fragment is
        // detached is dropped and no dialog is shown. UI work is posted with runOnUiThread.
        APISetReservation api = new APISetReservation(getActivity(), new APISetReservation.APISetReservationCallback() {
            @Override
            public void onAPISetReservationOk(final HashMap<String, String> response) {
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Three outcomes: status "OK" shows the server message as a
                            // confirmation; any other status with a non-blank message shows that
                            // message as an error; anything else falls to the generic server error
                            // with Retry.
                            if(response.get("status") != null && response.get("status").equals("OK")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(response.get("message")).setCancelable(false).setTitle(getString(R.string.Conferma)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                        //Vai a prenotazioni
                                        ((MainActivity)getActivity()).mTabHost.setCurrentTab(3);
                                        Bundle bundle = new Bundle();
                                        // Without a current cinema, single-cinema mode passes the
                                        // fixed id, as the poster code above does.
                                        bundle.putSerializable("cinema", stateManager.getCurCinema() != null ? stateManager.getCurCinema().get("id_cinema") : Constants.SingleCinema ? Constants.IdCinema : null);
                                        // Single-cinema builds open MyPrenotazioniFragment, others
                                        // TicketsFragment. Both receive the same bundle, whose
                                        // "cinema" entry may be null when there is neither a
                                        // current cinema nor single-cinema mode.
                                        if(Constants.SingleCinema) {
                                            MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                            fragment.setArguments(bundle);
                                            stateManager.getCurFragment().replaceFragment(fragment, false);
                                        }else{
                                            TicketsFragment fragment = new TicketsFragment();
                                            fragment.setArguments(bundle);
                                            stateManager.getCurFragment().replaceFragment(fragment, false);
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if(response.get("message") != null && !response.get("message").trim().equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(response.get("message")).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }else {
                                // Reached when the status is not "OK" and the message is missing
                                // or blank.
                                loadError();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPISetReservationError(String error) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        });

        // Starts the request; the outcome reaches this fragment only through the two callbacks
        // above.
        api.getFullData();
    }

    //Load error
    private void loadError(){
        // Non-cancelable dialog, so the user must choose: Ok only closes it, and Retry closes it
        // and submits the reservation again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                       // A retry sends the reservation built from the current state manager
                       // values, not a copy of the failed request.
                       prenota();
                   }
               }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    //When view loaded
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Change actionBar
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            // Color.parseColor throws IllegalArgumentException if Constants.ActionBarColor is not
            // a valid color string.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable replaces the icon, so only the custom title view is visible.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // The custom view set just above provides the title TextView that gets the "Prenota"
            // string.
            TextView actionBarTitle = ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle));
            actionBarTitle.setText(getString(R.string.Prenota));
        }
    }

    /**
     * This and the following lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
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
    

    /**
     * Nothing is written to outState; after recreation onCreateView reads every value again from
     * the state manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }
}
