/*
 * Lists cinemas in expandable sections grouped by province and opens a follow-up screen when one
 * is tapped. The arguments choose both the data source and the destination: with fromSceglicinema
 * the list comes from APIGetCinemasFromCoordinateAndFilm and a tap opens OrariFragment; otherwise
 * APIGetCinemasFromGroup supplies the list, and a tap opens MyPrenotazioniFragment when
 * fromTickets is set or SchedaCinemaFragment when it is not. refreshAction runs on first creation
 * and on swipe-to-refresh, and its callbacks rebuild the sorted headers and child lists on the UI
 * thread and pass them to the adapter. A tapped cinema is stored as the current one in the shared
 * MyStateManager before navigating. For the group source only, the static showCinema and
 * showCinemaId fields can make a finished load jump straight to one cinema's page.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaExpandableAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableFragment extends Fragment {

    private ActionBar actionBar;
    private TextView title;
    private SwipeRefreshLayout swipeView;
    private MyStateManager stateManager;
    private ExpandableListView listView;
    /**
     * Distinct capitalised province names, sorted; replaced with a new list on every successful
     * load.
     */
    private List<String> listDataHeader;
    /**
     * Maps each header to the cinemas in that province, in the order the response listed them.
     */
    private HashMap<String, List<HashMap<String, String>>> listDataChild;
    /**
     * True when the adapter already existed as onCreateView ran, meaning this instance kept its
     * data from an earlier view, so no automatic reload is made.
     */
    private boolean loaded = false;
    /**
     * Created once and kept across view recreations; the list view is pointed at it again each
     * time.
     */
    private CinemaExpandableAdapter adapter = null;
    /**
     * fromScegliCinema is checked first in the tap handler, so if both flags are set it wins; it
     * also picks the data source in refreshAction.
     */
    private boolean fromScegliCinema = false;
    private boolean fromTickets = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cinemaexpandable, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getArguments() != null) {
            // The key is read exactly as spelled here; an absent key leaves the flag false.
            if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) {
                fromScegliCinema = true;
            }
            if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) {
                fromTickets = true;
            }
        }

        stateManager = ((DataManager) this.getActivity().getApplicationContext()).getStateManager();

        if (adapter == null) {
            // On first creation both lists are still null here; the real data arrives later
            // through setItems.
            adapter = new CinemaExpandableAdapter(getActivity(), listDataHeader, listDataChild);
            adapter.setItemActionClickListener( new CinemaExpandableAdapter.OnItemActionClickListener() {

                @Override
                public void onClick(View view) {
                    // Relies on the tapped view's tag holding that cinema's HashMap; the cast is
                    // unchecked.
                    HashMap<String, String> value = (HashMap<String, String>) view.getTag();

                    // Stored before navigating so the next screen can read the selected cinema
                    // from the state manager.
                    stateManager.setCurCinema(value);

                    if (fromScegliCinema) {
                        OrariFragment newFragment = new OrariFragment();
                        stateManager.getCurFragment().replaceFragment(newFragment, true);
                    }
                    else if (fromTickets) {
                        Bundle args = new Bundle();
                        // Only the tickets destination also receives the cinema id as an argument.
                        args.putSerializable("cinema", value.get("id_cinema"));

                        MyPrenotazioniFragment f = new MyPrenotazioniFragment();
                        f.setArguments(args);
                        stateManager.getCurFragment().replaceFragment(f, true);
                    }
                    else {
                        SchedaCinemaFragment newFragment = new SchedaCinemaFragment();
                        stateManager.getCurFragment().replaceFragment(newFragment, true);
                    }
                }
            });

            loaded = false;
        }
        else {
            loaded = true;
        }

        listView = (ExpandableListView) rootView.findViewById(R.id.cinema_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        // Four colour resources for the refresh spinner; the last green is repeated.
        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        swipeView
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is turned off only by the callbacks, and only when they
                        // reach their update or error branch.
                        swipeView.setRefreshing(true);
                        refreshAction();
                    }

                });

        // Only a fresh adapter triggers an automatic load; a reused one keeps what it already
        // shows.
        if (!loaded) {
            refreshAction();
        }

        return rootView;
    }

    private void refreshAction() {

        // The flag from the arguments picks the source: the group list by default, coordinates and
        // film when coming from the cinema choice.
        if (!fromScegliCinema) {
            APIGetCinemasFromGroup getList = new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {
                    // If the view or its adapter is gone, or the fragment is detached, the result
                    // is dropped and the spinner is left as it is.
                    if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or empty list changes nothing, and the spinner is not
                                // turned off either.
                                if (array != null && array.size() > 0) {
                                    if (Constants.DEBUG) {
                                        Log.d("CinemaListFragment", "setItems: " + array.size());
                                    }

                                    // costruiamo le elenco delle categorie
                                    listDataHeader = new ArrayList<String>();
                                    listDataChild = new HashMap<String, List<HashMap<String, String>>>();

                                    for (int i = 0; i < array.size(); i++) {
                                        HashMap<String, String> hm = array.get(i);

                                        // Every entry needs a provincia value, since toLowerCase
                                        // is called on it. Headers are compared after normalising,
                                        // so "VERONA" and "verona" both become one "Verona"
                                        // header.
                                        if (!listDataHeader.contains(WordUtils.capitalize(hm.get("provincia").toLowerCase()))) {
                                            listDataHeader.add(WordUtils.capitalize(hm.get("provincia").toLowerCase()));
                                        }
                                    }

                                    // Plain String.compareTo orders by character code, so it is
                                    // case-sensitive and accented first letters sort after Z.
                                    Collections.sort(listDataHeader, new Comparator<String>() {
                                        @Override
                                        public int compare(String lhs, String rhs) {
                                            return lhs.compareTo(rhs);
                                        }
                                    });

                                    // Each header rescans the whole response, so the work grows
                                    // with headers times entries, and entries keep the server's
                                    // order within a header.
                                    for (int i = 0; i < listDataHeader.size(); i++) {
                                        String cat = listDataHeader.get(i);

                                        List<HashMap<String, String>> cat_list = new ArrayList<HashMap<String, String>>();

                                        for (int j = 0; j < array.size(); j++) {
                                            HashMap<String, String> hm = array.get(j);

                                            if (WordUtils.capitalize(hm.get("provincia").toLowerCase()).equals(cat)) {
                                                cat_list.add(hm);
                                            }
                                        }

                                        listDataChild.put(cat, cat_list);
                                    }

                                    // The spinner is turned off only after the adapter has the new
                                    // data.
                                    adapter.setItems(listDataHeader, listDataChild);
                                    swipeView.setRefreshing(false);

                                    // se richiesto, apro direttamente la scheda del cinema indicato
                                    if (MyStateManager.showCinema && !MyStateManager.showCinemaId.equals("")) {
                                        // Runs only after the list has been shown, and stops at
                                        // the first matching entry.
                                        for (int i = 0; i < array.size(); i++) {
                                            // An all-digit id is matched exactly against
                                            // id_cinema, anything else against the cinema name
                                            // ignoring case. Example: "42" matches id_cinema "42",
                                            // while "Cinema Roma" matches a cinema named "CINEMA
                                            // ROMA".
                                            if (TextUtils.isDigitsOnly(MyStateManager.showCinemaId)) {
                                                if (array.get(i).containsKey("id_cinema") && array.get(i).get("id_cinema").equals(MyStateManager.showCinemaId)) {
                                                    stateManager.setCurCinema(array.get(i));

                                                    SchedaCinemaFragment newFragment = new SchedaCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(newFragment, true);

                                                    // Cleared so later loads or refreshes do not
                                                    // navigate again; if no entry matches, the fields
                                                    // stay set and the next load tries again.
                                                    MyStateManager.showCinema = false;
                                                    MyStateManager.showCinemaId = "";

                                                    return;
                                                }
                                            }
                                            else {
                                                if (array.get(i).containsKey("cinema") && array.get(i).get("cinema").toLowerCase().equals(MyStateManager.showCinemaId.toLowerCase())) {
                                                    stateManager.setCurCinema(array.get(i));

                                                    SchedaCinemaFragment newFragment = new SchedaCinemaFragment();
                                                    stateManager.getCurFragment().replaceFragment(newFragment, true);

                                                    MyStateManager.showCinema = false;
                                                    MyStateManager.showCinemaId = "";

                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromGroupError(String error) {
                    // Logged always, unlike the other source, which logs only in debug builds.
                    Log.d("APIGetCinemasFromGroup", "Error: " + error);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog offers Retry, which repeats this same request.
                                loadError();
                                swipeView.setRefreshing(false);
                            }

                        });
                    }
                }

            });

            // Starts the request; results arrive only through the callbacks above.
            getList.getFullData();
        }
        else {
            APIGetCinemasFromCoordinateAndFilm getList = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
                    if (listView != null && listView.getAdapter() != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same grouping by province as the group source, but with no jump
                                // to a requested cinema afterwards.
                                if (array != null && array.size() > 0) {
                                    if (Constants.DEBUG) {
                                        Log.d("CinemaListFragment", "setItems: " + array.size());
                                    }

                                    // costruiamo le elenco delle categorie
                                    listDataHeader = new ArrayList<String>();
                                    listDataChild = new HashMap<String, List<HashMap<String, String>>>();

                                    for (int i = 0; i < array.size(); i++) {
                                        HashMap<String, String> hm = array.get(i);

                                        if (!listDataHeader.contains(WordUtils.capitalize(hm.get("provincia").toLowerCase()))) {
                                            listDataHeader.add(WordUtils.capitalize(hm.get("provincia").toLowerCase()));
                                        }
                                    }

                                    Collections.sort(listDataHeader, new Comparator<String>() {
                                        @Override
                                        public int compare(String lhs, String rhs) {
                                            return lhs.compareTo(rhs);
                                        }
                                    });

                                    for (int i = 0; i < listDataHeader.size(); i++) {
                                        String cat = listDataHeader.get(i);

                                        List<HashMap<String, String>> cat_list = new ArrayList<HashMap<String, String>>();

                                        for (int j = 0; j < array.size(); j++) {
                                            HashMap<String, String> hm = array.get(j);

                                            if (WordUtils.capitalize(hm.get("provincia").toLowerCase()).equals(cat)) {
                                                cat_list.add(hm);
                                            }
                                        }

                                        listDataChild.put(cat, cat_list);
                                    }

                                    adapter.setItems(listDataHeader, listDataChild);
                                    swipeView.setRefreshing(false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
                    if (Constants.DEBUG) {
                        Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + error);
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                                swipeView.setRefreshing(false);
                            }

                        });
                    }
                }

            });

            getList.getFullData();
        }

    }

    /**
     * Not cancelable: Ok closes the dialog and pops the current fragment, leaving this list, while
     * Retry runs refreshAction again with the same source.
     */
    private void loadError() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore)).setNegativeButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                }).setNeutralButton(getString(R.string.Retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        AlertDialog alert2 = builder2.create();
        alert2.show();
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
