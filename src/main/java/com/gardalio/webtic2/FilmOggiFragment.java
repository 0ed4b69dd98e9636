/*
 * Shows the films scheduled for today in a pull-to-refresh list, from which the user opens a
 * film's showtimes or its detail sheet. onCreateView builds the adapter and its two click
 * listeners only when none is kept from an earlier view, then either fetches through refreshAction
 * or shows the kept list. refreshAction picks one of two API calls based on the fromCinema
 * argument and Constants.SingleCinema. Both calls hand their result to setItems on the UI thread,
 * or open the loadError dialog on failure. setItems keeps only the films whose programming window
 * contains the current moment.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsOggiAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FilmOggiFragment extends Fragment {

    /**
     * Shared application state; it holds the current film and the container fragment used for
     * navigation.
     */
    private MyStateManager stateManager;

    private ListView listView;
    /**
     * Placeholder shown in place of the list when there are no films to show.
     */
    private RelativeLayout empty;
    private TextView title;
    private SwipeRefreshLayout swipeView;

    /**
     * True when the arguments carry fromCinema set to true; it selects the per-cinema API and
     * skips the cinema choice step.
     */
    private boolean fromCinema;
    /**
     * Lives on the fragment instance, not the view. It is set once a fetch finishes and read by
     * the next onCreateView to choose between reusing the adapter and fetching again.
     */
    private boolean loaded = false;

    /**
     * Kept across view rebuilds of this fragment instance, so returning to the screen shows the
     * last list without a new request.
     */
    private FilmsOggiAdapter<HashMap<String, String>> adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_filmoggi, container, false);

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The application context must be a DataManager, or this cast throws.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        //noinspection ConstantConditions
        if (getArguments() != null) {
            // A missing key or a false value leaves fromCinema at false; it is never reset, so a
            // true value stays for this instance.
            if (getArguments().containsKey("fromCinema") && getArguments().getBoolean("fromCinema")) {
                fromCinema = true;
            }
        }

        // A retained adapter that ended up empty is discarded so the list gets reloaded
        if (loaded && adapter != null && adapter.getCount() == 0) {
            loaded = false;
            adapter = null;
        }

        // Listeners are attached only when a new adapter is made; a kept adapter keeps the ones it
        // was built with.
        if (adapter == null) {
            adapter = new FilmsOggiAdapter<>(getActivity());
            adapter.setFParent(this);
            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View item) {
                    // The adapter stores a PointsHolder as each item view's tag, and its position
                    // selects the row.
                    FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder) item.getTag();
                    int position = holder.position;

                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> film = (HashMap<String, String>) adapter.getItem(position);

                        // The chosen film is stored before navigating, so the next screen can read
                        // it from the state manager.
                        stateManager.setCurFilm(film);

                        // With several cinemas and no cinema chosen yet, the user picks a cinema
                        // first; otherwise the showtimes open directly in the same container.
                        if (!fromCinema && !Constants.SingleCinema) {
                            ScegliCinemaFragment scegliCinemaFragment = new ScegliCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(scegliCinemaFragment, true);

                        } else {
                            OrariFragment orariFragment = new OrariFragment();
                            stateManager.getCurFragment().replaceFragment(orariFragment, true);
                        }
                    }
                }
            });
            adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View item) {
                    FilmsOggiAdapter.PointsHolder holder = (FilmsOggiAdapter.PointsHolder) item.getTag();
                    int position = holder.position;

                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> film = (HashMap<String, String>) adapter.getItem(position);

                        stateManager.setCurFilm(film);

                        SchedaFilmFragment schedaFilmFragment = new SchedaFilmFragment();

                        Bundle bundle = new Bundle();
                        // fromFilm is set only when the list was not opened from a cinema;
                        // otherwise the bundle stays empty.
                        if (!fromCinema) {
                            bundle.putBoolean("fromFilm", true);
                        }
                        schedaFilmFragment.setArguments(bundle);

                        stateManager.getCurFragment().replaceFragment(schedaFilmFragment, true);
                    }
                }
            });
            // A new adapter has no data yet, so loaded stays false and the fetch below runs.
            loaded = false;
        } else {
            // A kept adapter is reused and no request is made.
            loaded = true;
        }

        listView = (ListView) rootView.findViewById(R.id.films_ListView);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeView.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until a success or error callback turns it off.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        empty = (RelativeLayout) rootView.findViewById(R.id.films_empty);
        // Hidden until the data state is known.
        empty.setVisibility(View.GONE);


        // Either fetch now or reflect the kept adapter. A kept adapter whose fetch has not
        // finished yet arrives here with zero items and shows the placeholder.
        if (!loaded) {
            refreshAction();
        } else if (loaded) {
            if (adapter.getCount() == 0) {
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    private void refreshAction() {
        // Single-cinema mode, or a list opened from a cinema, uses APIGetFilms; otherwise all
        // films of the group are fetched. Both branches handle their callbacks in the same way.
        if (fromCinema || Constants.SingleCinema) {
            APIGetFilms filmsAPI = new APIGetFilms(getActivity(), new APIGetFilms.APIGetFilmsCallback() {
                @Override
                public void onAPIGetFilmsOk(final ArrayList<HashMap<String, String>> films) {
                    // If the view was never set up, or the list has no adapter, the result is
                    // dropped.
                    if (listView == null || listView.getAdapter() == null) {
                        return;
                    }

                    // Results are posted to the UI thread because setItems and setRefreshing
                    // change views. When there is no activity, as after detaching, the result is
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setItems(films);
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetFilmsError(String error) {
                    if (Constants.DEBUG) Log.d("APIGetFilms", "Error: " + error);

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
            // getFullData starts the request; results arrive only through the callbacks above.
            filmsAPI.getFullData();

        } else {
            APIGetAllFilmsFromGroup filmsAPI = new APIGetAllFilmsFromGroup(getActivity(), new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback() {
                @Override
                public void onAPIGetAllFilmsFromGroupOk(final ArrayList<HashMap<String, String>> films) {
                    if (listView == null || listView.getAdapter() == null) {
                        return;
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setItems(films);
                                swipeView.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetAllFilmsFromGroupError(String error) {
                    if (Constants.DEBUG) Log.d("APIGetAllFilmsFromGroup", "Error: " + error);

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
            filmsAPI.getFullData();
        }
    }

    private void setItems(ArrayList<HashMap<String, String>> films) {
        // The fetch is done: a rebuilt view now finds loaded set, and discards an empty adapter.
        loaded = true;
        // A null list changes nothing on screen, although loaded has already been set.
        if (films != null) {
            // Each film needs InizioProgrammazione and FineProgrammazione values that contain a
            // space. Only the part before the first space is kept, and it must read as dd-MM-yyyy.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
            ArrayList<HashMap<String, String>> filmsOggi = new ArrayList<>();

            // The current moment is taken once, so every film is compared with the same instant.
            Date oggi = new Date(System.currentTimeMillis());

            for (int i = 0; i < films.size(); i++) {
                HashMap<String, String> film = films.get(i);

                Date inizio;
                Date fine;

                if (film.get("InizioProgrammazione") != null && film.get("InizioProgrammazione").contains(" ")
                        && film.get("FineProgrammazione") != null && film.get("FineProgrammazione").contains(" "))
                {
                    String[] parts = film.get("InizioProgrammazione").split(" ");
                    // The start is widened to 00:00 of its day and the end to 23:59 of its day.
                    // For example, a start part D1 becomes D1 00:00 and an end part D2 becomes D2
                    // 23:59, and the film is kept when now falls between them, both ends included.
                    String dataInizio = parts[0] + " 00:00";

                    parts = film.get("FineProgrammazione").split(" ");
                    String dataFine = parts[0] + " 23:59";

                    inizio = null;
                    fine = null;
                    // If either value fails to parse, the error is printed and at least one date
                    // stays null, so the film is skipped.
                    try {
                        inizio = sdf.parse(dataInizio);
                        fine = sdf.parse(dataFine);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (inizio != null && fine != null) {
                        if ((inizio.before(oggi) || inizio.equals(oggi)) && (fine.after(oggi) || fine.equals(oggi))) {
                            filmsOggi.add(film);
                        }
                    }
                }
            }

            if (Constants.DEBUG) Log.d("FilmOggiFragment", "setItems: " + filmsOggi.size());

            // Replaces the adapter's items with the filtered list, so films without usable dates
            // never appear.
            adapter.setItem(filmsOggi);

            if (filmsOggi.size() == 0) {
                empty.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            } else {
                empty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadError() {
        // Needs an attached activity as the dialog's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Ok asks the container registered in the state manager to pop its
                        // fragment.
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Retry starts the same request again; the error callback has already
                        // turned the spinner off.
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
