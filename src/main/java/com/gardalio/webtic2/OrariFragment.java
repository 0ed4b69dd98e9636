/*
 * Shows the showtimes of the film and cinema held in the shared state manager, grouped under one
 * header per date, and lets the user choose how to book a showing. onCreateView builds the views
 * and the poster URL, then either reuses the list kept from an earlier view of this same instance
 * or starts refreshAction. refreshAction first fetches the cinema info and stores it, then fetches
 * the programme either by the film hash or by the cinema. Results reach setItems on the UI thread,
 * and failures reach loadError. Tapping a showing stores it as the current event, offers only the
 * methods that both the cinema info and the event allow, records the choice, and nextFrame moves
 * on to the map or the login screen.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.ProgrammazioneAdapter;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.gardalio.helper.api.APIGetProgrammazione;
import com.gardalio.helper.api.APIGetProgrammazioneFromFilm;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class OrariFragment extends Fragment {
    private static final String TAG = "OrariFragment";

    private ListView listView;
    private SwipeRefreshLayout swipeView;
    private View rootView;

    /**
     * Rebuilt on every non-empty setItems call; it holds the grouped sections, not the raw list.
     */
    private ProgrammazioneAdapter adapter = null;
    /**
     * Last raw programme list given to setItems. It lives on the fragment instance rather than the
     * view, so a view rebuilt from the same instance shows it again without a new request.
     */
    private ArrayList<HashMap<String, String>> list = null;

    private MyStateManager stateManager;

    /**
     * True when the view was filled from the kept list, false when a fresh load was started.
     */
    private boolean loaded = false;


    /**
     * Banner view. It is destroyed before a new view replaces it and again in onDestroy.
     */
    private AdView mAdView;
    private TextView title;
    private ActionBar actionBar;

    /**
     * Poster URL built in onCreateView from the current film and cinema.
     */
    private String locUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_orari, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // Locks the activity to portrait while this screen is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //init State Manager
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();


        listView = (ListView) rootView.findViewById(R.id.orari_ListView);
        listView.setTextFilterEnabled(false);


        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        // Colours that cycle in the pull-to-refresh spinner.
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Every completion path in refreshAction, success or error, turns the spinner off
                // again.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // A non-null list means this instance already loaded once, so the data is redrawn instead
        // of refetched.
        if(list != null){
            setItems(list);
            loaded = true;
        } else {
            // The first creation of the view always loads from the network.
            refreshAction();
            loaded = false;
        }

        SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
        ProgressBar locandinaProgress = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);

        // Defaults used when no case below matches: empty hash and both ids "0". A film with a
        // non-blank HashTitoloFilm sends only the hash. Otherwise the current cinema's id_cinema
        // and the film's iCodFilm are sent with an empty hash. With no current cinema, the fixed
        // cinema id is used, but only in single-cinema mode.
        String hash = ""; String idcinema = "0"; String idevento = "0";
        if(stateManager.getCurFilm().containsKey("HashTitoloFilm") && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")){
            hash = stateManager.getCurFilm().get("HashTitoloFilm");
        } else if(stateManager.getCurCinema() != null) {
            idcinema = stateManager.getCurCinema().get("id_cinema");
            idevento = stateManager.getCurFilm().get("iCodFilm");
        } else if(Constants.SingleCinema){
            idcinema = Constants.IdCinema;
            idevento = stateManager.getCurFilm().get("iCodFilm");
        }

        // For example, a hash "abc" gives idcinema=0&idevento=0&...&hash=abc, while a cinema id 5
        // and film code 9 give idcinema=5&idevento=9&...&hash= with nothing after it.
        locUrl =
                "https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema="+ idcinema +"&idevento="+ idevento +"&t=0&i=png-l&hash="+hash +"";
        locandina.setImageURI(locUrl);
        locandina.setVisibility(View.VISIBLE);
        // The progress bar is hidden at once; the drawee view loads the image by itself.
        locandinaProgress.setVisibility(View.GONE);


        if(stateManager.getCurFilm()!= null && stateManager.getCurFilm().get("TitoloFilm") != null) {
            ((TextView) rootView.findViewById(R.id.titolo)).setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
        }

        // The name is lowercased and then capitalised word by word, and the first "Uci " is
        // restored to "UCI ". For example, "UCI CINEMAS NORD" becomes "Uci Cinemas Nord" and then
        // "UCI Cinemas Nord".
        if(stateManager.getCurCinema() != null && stateManager.getCurCinema().get("cinema") != null) {
            ((TextView) rootView.findViewById(R.id.cinema)).setText(WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()).replace("Uci ", "UCI "));
        }

        // The banner is only set up when the app is configured to show one.
        if(Constants.HaveBanner) {
            if (mAdView != null) mAdView.destroy(); // the banner of a view made before
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try{
                        // Bottom padding equal to the banner height keeps the last rows from
                        // sitting under the banner; any exception here is ignored.
                        if (listView != null) listView.setPadding(0, 0, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
                    }catch (Exception e){}

                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try{
                        // With no ad shown, the list takes the full height again.
                        if (listView != null) listView.setPadding(0, 0, 0, 0);
                    }catch (Exception e){}
                }
            });
        }

        // inflate the layout for this fragment
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Action bar setup runs here, after the view exists, and shows a custom title view instead
        // of the default title.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable hides the icon while keeping the up arrow.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.ScegliDataOra));
        }
    }

    /**
     * Two-step load. The cinema info must be stored first, because the booking choice in setItems
     * reads its prenotazioni, acquisti and cinecard flags. Only then is the programme requested.
     */
    private void refreshAction(){

        APIGetInfoCinema api = new APIGetInfoCinema(getActivity(), new APIGetInfoCinema.APIGetInfoCinemaCallback() {
            @Override
            public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {
                // Callbacks may arrive off the UI thread, and a detached fragment has no activity,
                // so the work is skipped when getActivity returns null.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        stateManager.setCurCinemaInfo(info);

                        //se l'app gestisce un solo cinema
                        if(Constants.SingleCinema){
                            // Copies "nome" into "cinema" so the same info map can serve as the
                            // current cinema, under the key onCreateView reads for the name label.
                            info.put("cinema", info.get("nome"));
                            stateManager.setCurCinema(info);
                            ((TextView) rootView.findViewById(R.id.cinema)).setText(WordUtils.capitalize(info.get("nome").toLowerCase()));
                        }

                        //se scelto uno specifico film - o ho l'hash, oppure ho solo l'id del cinema

                        if(stateManager.getCurFilm() != null && stateManager.getCurFilm().get("HashTitoloFilm") != null && !stateManager.getCurFilm().get("HashTitoloFilm").trim().equals("")){

                            // With a film hash known, the programme of that film is requested.
                            APIGetProgrammazioneFromFilm api = new APIGetProgrammazioneFromFilm(getActivity(), new APIGetProgrammazioneFromFilm.APIGetProgrammazioneFromFilmCallback() {
                                @Override
                                public void onAPIGetProgrammazioneFromFilmOk(final ArrayList<HashMap<String, String>> array) {
                                    // The listView check skips the update once the view has been
                                    // torn down.
                                    if (listView != null && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            setItems(array);
                                            swipeView.setRefreshing(false);
                                        }
                                    });
                                }

                                @Override
                                public void onAPIGetProgrammazioneFromFilmError(String message) {
                                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            loadError();
                                            swipeView.setRefreshing(false);
                                        }
                                    });
                                }
                            });
                            // Starts the request; the callbacks above receive the result.
                            api.getFullData();

                        } else {
                            // Without a hash, the general programme call is used instead.
                            APIGetProgrammazione api = new APIGetProgrammazione(getActivity(), new APIGetProgrammazione.APIGetProgrammazioneCallback() {
                                @Override
                                public void onAPIGetProgrammazioneOk(final ArrayList<HashMap<String, String>> array) {
                                    if (listView != null && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            setItems(array);
                                            swipeView.setRefreshing(false);
                                        }
                                    });
                                }
                                @Override
                                public void onAPIGetProgrammazioneError(String message) {
                                    if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            loadError();
                                            swipeView.setRefreshing(false);
                                        }
                                    });
                                }
                            });
                            api.getFullData();
                        }
                    }
                });
            }
            @Override
            public void onAPIGetInfoCinemaError(String message) {
                // If the cinema info fails, no programme request is made and the error dialog is
                // shown.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        loadError();
                        swipeView.setRefreshing(false);
                    }
                });
            }
        });
        // Starts the first step; everything else follows from its callback.
        api.getFullData();


    }


    /**
     * Groups the rows by day. For example, rows r1 and r2 on day A and r3 on day B give the header
     * list [A, B] and the sections [[r1, r2], [r3]]. A null or empty list is still stored, but the
     * adapter and list view are left as they were, so the previous content stays visible.
     */
    private void setItems(final ArrayList<HashMap<String, String>> list){

        this.list = list;

        //carica la lista
        if (list != null && list.size() > 0){
            if(Constants.DEBUG) Log.d(TAG, "setItems: " + list.size());

            ArrayList<ArrayList<HashMap<String, String>>> section = new ArrayList<ArrayList<HashMap<String, String>>>();
            ArrayList<Date> sections = new ArrayList<Date>();
            Date formatDate = null;

            // Only the leading day/month/year of sDataSolare is parsed and any trailing text is
            // ignored, so all showings on the same day map to the same Date.
            SimpleDateFormat fmtIn = new SimpleDateFormat("dd/MM/yyyy");

            for (int i=0; i < list.size(); i++) {
                HashMap<String, String> map  = list.get(i);

                try {
                    formatDate = fmtIn.parse(map.get("sDataSolare").toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    formatDate = null;
                }

                 // contains relies on Date.equals, so repeated days collapse into a single header.
                 if (!sections.contains(formatDate)) {
                    sections.add(formatDate);
                }
            }

            // Headers are ordered chronologically, whatever order the server used.
            Collections.sort(sections, new DateComparator());

            if(Constants.DEBUG) Log.d(TAG, "setSections: " + sections.size());

            // Second pass: each header rescans the whole list, so rows keep their original order
            // within a day.
            for (int i=0; i < sections.size(); i++) {
                Date d = sections.get(i);
                ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();

                Date tmpDate = null;
                for (int j=0; j < list.size(); j++) {
                    HashMap<String, String> map  = list.get(j);
                    try {
                        tmpDate = fmtIn.parse(map.get("sDataSolare").toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tmpDate = null;
                    }
                    if(tmpDate.equals(d)){
                        tmp.add(map);
                    }
                }

                section.add(tmp);
            }

            if(Constants.DEBUG) Log.d(TAG, "setItems: " + section.size());

            // The headers and sections are parallel lists: header i belongs to section i.
            adapter = new ProgrammazioneAdapter(getActivity(), getActivity().getLayoutInflater(),
                    R.layout.fragment_orari_cell, R.id.orari_section, R.id.cell_itemHolder, 0,
                    section, sections);

            adapter.setInfoActionClickListener(new ProgrammazioneAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View view, HashMap<String, String> item) {

                    // The tapped showing becomes the current event before any dialog, so the next
                    // screens can read it.
                    stateManager.setCurEvento(item);

                    // parseBoolean is true only for "true" (any case); a missing or other value
                    // counts as false.
                    boolean cinemaPrenotazioni = Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("prenotazioni"));
                    boolean cinemaAcquisti = Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("acquisti"));

                    // A method is offered only when the cinema allows it and the event's own flag
                    // is exactly "1".
                    boolean isPrenotaVisible = (cinemaPrenotazioni && stateManager.getCurEvento().get("PrenEnabled").equals("1"));
                    boolean isAcquistaVisible = (cinemaAcquisti && stateManager.getCurEvento().get("CreditCardEnabled").equals("1"));
                    boolean isCinecardVisible = (Boolean.parseBoolean(stateManager.getCurCinemaInfo().get("cinecard")) && stateManager.getCurEvento().get("CinecardEnabled").equals("1"));

                    // With no method allowed, only an informational dialog is shown and the user
                    // stays on this screen.
                    if(!isPrenotaVisible && !isAcquistaVisible && !isCinecardVisible){
                        //mostra messaggio errore
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.NoAcquistaPrenota))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Attenzione))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {
                        //mostra scelta
                        List<String> arrListTmp = new ArrayList<String>();

                        // Options appear in a fixed order: reservation, card purchase, then
                        // cinecard.
                        if(isPrenotaVisible){
                            arrListTmp.add(getString(R.string.Prenota));
                        }

                        if(isAcquistaVisible){
                            arrListTmp.add(getString(R.string.AcquistaCC));
                        }

                        if(isCinecardVisible){
                            arrListTmp.add(getString(R.string.AcquistaCinecard));
                        }

                        // The dialog needs an array; its indices match the list built above.
                        final String[] items = new String[arrListTmp.size()];
                        for (int i=0; i < arrListTmp.size(); i++)
                        {
                            items[i] = arrListTmp.get(i);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.ScegliMetodo));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is matched by label rather than by index, because the
                                // position of each option depends on which options are present.
                                if(items[which].equals(getString(R.string.Prenota))){
                                    stateManager.setAcquistaprenota("prenota");
                                    nextFrame();
                                } else if (items[which].equals(getString(R.string.AcquistaCinecard))){
                                    stateManager.setAcquistaprenota("cinecard");
                                    nextFrame();
                                } else if (items[which].equals(getString(R.string.AcquistaCC))) {
                                    stateManager.setAcquistaprenota("acquista");
                                    nextFrame();
                                }
                            }
                        });

                        // Cancel only closes the dialog; no state is changed.
                        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // Replaces any earlier adapter, so a refresh fully redraws the list.
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * A logged-in user goes to the seat map; otherwise login opens with fromOrari set to true.
     * Both replacements go through the current fragment holder with true as the second argument.
     */
    private void nextFrame(){
        if(stateManager.getIsLogged()){
            //vai a mappa
            MappaFragment mappaFragment = new MappaFragment();
            stateManager.getCurFragment().replaceFragment(mappaFragment, true);
        } else {
            //vai a login invece
            Bundle bundle = new Bundle();
            LoginFragment loginFragment = new LoginFragment();
            bundle.putBoolean("fromOrari", true);
            loginFragment.setArguments(bundle);
            stateManager.getCurFragment().replaceFragment(loginFragment, true);
        }
    }

    /**
     * Orders dates by their natural order, earliest first.
     */
    public class DateComparator implements Comparator<Date> {

        @Override
        public int compare(Date date1, Date date2) {
            return date1.compareTo(date2);
        }
    }

    /**
     * Load error dialog. It cannot be dismissed by tapping outside, so the user must choose. OK
     * pops this screen, and Retry runs the whole two-step load again.
     */
    private void loadError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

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
        // Frees the banner when the fragment goes away.
        if(mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
