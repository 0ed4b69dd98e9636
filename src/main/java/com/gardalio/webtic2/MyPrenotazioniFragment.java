/*
 * Shows the user's bookings as a pull-to-refresh list, one row per booking rather than per ticket.
 * onCreateView builds the adapter only once and reuses it when the view is rebuilt, so
 * refreshAction fetches data only on first creation, on a swipe or on retry. On success the ticket
 * rows are merged into booking groups, sorted by event date and time and handed to the adapter;
 * with no rows an empty placeholder is shown instead. Item actions open TicketDetailsFragment, the
 * logout icon swaps in LoginFragment after confirmation, and navigation goes through the shared
 * state manager's current container fragment.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter2;
import com.gardalio.helper.adapter.MyPrenotazioniAdapter;
import com.gardalio.helper.api.APIGetInfoPrenotazioni;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Instance fields outlive the view while the fragment instance is kept, which is what lets adapter
 * serve as a cache across onCreateView calls.
 */
public class MyPrenotazioniFragment extends Fragment {

    private ListView listView;
    /**
     * True when onCreateView found an adapter from an earlier view, meaning its rows are already
     * held and no fetch is started.
     */
    private boolean loaded = false;
    /**
     * Holds one map per booking group, built by refreshAction, each carrying the first ticket's
     * fields plus listaPosti, prezzoTotale and ElencoBiglietti.
     */
    private MyPrenotazioniAdapter<HashMap<String, Object>> adapter = null;
    private SwipeRefreshLayout swipeView;
    private MyStateManager stateManager;
    /**
     * Optional cinema filter taken from the "cinema" argument; stays null without that argument
     * and is passed unchanged to getFullData.
     */
    private String curCinema = null;
    /**
     * Placeholder made visible only when a fetch returns no rows, and hidden again when rows
     * arrive.
     */
    private RelativeLayout empty;
    private ActionBar actionBar;
    private ImageView logout;

    private TextView title;

    public MyPrenotazioniFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myprenotazioni, container, false);
        // No options menu here; invalidating makes the activity rebuild its menu so items from the
        // previous screen go away.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

        if ((getArguments() != null) && (getArguments().containsKey("cinema"))) {
            curCinema = getArguments().getString("cinema");
        }

        // The state manager comes from the application object, so it is shared by every screen;
        // registering the parent container makes later replaceFragment and popFragment calls act
        // on this screen's stack, which requires the parent to be a BaseContainerFragment or the
        // cast fails.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        empty = (RelativeLayout) rootView.findViewById(R.id.prenotazioni_empty);

        logout = (ImageView) rootView.findViewById(R.id.logout);
        Drawable logo = getResources().getDrawable(R.drawable.logout);
        // The logout icon is tinted through the state manager before being shown.
        logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), logo));
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // A new adapter means no data yet, so loaded is false and a fetch follows below; a kept
        // adapter already has its rows.
        if (adapter == null) {
            adapter = new MyPrenotazioniAdapter<>(getActivity());
            adapter.setFParent(this);
            // Captured so the anonymous listener can hand this fragment to the details screen as
            // its parent.
            final MyPrenotazioniFragment questo = this;
            adapter.setItemActionClickListener(new CommonAdapter2.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row view carries its holder in its tag, and the holder's position maps
                    // the tapped view back to the adapter item.
                    int position = ((MyPrenotazioniAdapter.PointsHolder)v.getTag()).position;
                    if (adapter.getItem(position) != null) {
                        HashMap<String, Object> mia = (HashMap<String, Object>) adapter.getItem(position);

                        TicketDetailsFragment detailsFragment = new TicketDetailsFragment();
                        detailsFragment.parent = questo;
                        Bundle args = new Bundle();
                        // The whole group map, including its ElencoBiglietti list of ticket maps,
                        // travels to the details screen as a Serializable argument.
                        args.putSerializable("ticket", mia);
                        detailsFragment.setArguments(args);
                        stateManager.getCurFragment().replaceFragment(detailsFragment, true);
                    }
                }
            });
            loaded = false;
        } else {
            loaded = true;
        }

        listView = (ListView) rootView.findViewById(R.id.prenotazioni_ListView);
        // With a reused adapter the earlier rows appear at once without waiting for the network.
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
                // The indicator is cleared by whichever callback ends the fetch, on success, on
                // empty data or on error.
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        if (!loaded) {
            refreshAction();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    /**
     * Starts an asynchronous fetch; both callbacks move their work onto the UI thread with
     * runOnUiThread before touching views or the adapter.
     */
    public void refreshAction() {
        APIGetInfoPrenotazioni api = new APIGetInfoPrenotazioni(getActivity(), new APIGetInfoPrenotazioni.APIGetInfoPrenotazioniCallback() {
            @Override
            public void onAPIGetInfoPrenotazioniOk(final ArrayList<HashMap<String, String>> array) {
                // The result is dropped when no list view or adapter has been attached.
                if (listView == null) {
                    return;
                }
                if (listView.getAdapter() == null) {
                    return;
                }
                // A null activity means the fragment is detached, so the result is discarded.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty list takes the else branch, which clears the adapter
                            // and shows the placeholder.
                            if ((array != null) && (array.size() > 0)) {
                                if (Constants.DEBUG) {
                                    Log.d("APIGetInfoPrenotazioni", "setItems: " + array.size());
                                }

                                // Consecutive tickets of the same booking and event are grouped into one row
                                int i;
                                // Receives one finished group map each time a group is closed.
                                ArrayList<HashMap<String, Object>> riepButArray = new ArrayList<>();
                                ArrayList<HashMap<String, String>> biglArray = new ArrayList<>();
                                // Each seat id is followed by " - " and the last three characters
                                // are cut when stored; seats A1 and A2 give "A1 - A2 - ", stored
                                // as "A1 - A2".
                                String listaPosti = "";
                                // Sum of Prezzo plus Supplemento over the group's tickets; two
                                // tickets of 7.5 plus 0.5 give 16.0, stored as the string "16.0".
                                float prezzoTotale = 0;
                                HashMap<String, String> prevHash = null;

                                // Map of the group being built; null only before the first row.
                                HashMap<String, Object> lastLastAdded = null;

                                for (i = 0; i < array.size(); i++) {
                                    HashMap<String, String> curHash = array.get(i);
                                    // A row joins the previous group only when CODICE_RITIRO,
                                    // Titolo, DataEvento and OraEvento all match the previous row;
                                    // only neighbours are compared, so one booking split by
                                    // another row becomes two groups, and each row needs these
                                    // four keys non-null.
                                    if ((prevHash != null) && (prevHash.get("CODICE_RITIRO").equals(curHash.get("CODICE_RITIRO")))
                                            && (prevHash.get("Titolo").equals(curHash.get("Titolo")))
                                            && (prevHash.get("DataEvento").equals(curHash.get("DataEvento")))
                                            && (prevHash.get("OraEvento").equals(curHash.get("OraEvento")))
                                            ) {
                                        listaPosti = listaPosti + curHash.get("IdPosto") + " - ";
                                        prezzoTotale += Float.parseFloat(curHash.get("Prezzo")) + Float.parseFloat(curHash.get("Supplemento"));
                                        // Totals and seat list are rewritten on every added
                                        // ticket, so the group map stays current even before it is
                                        // closed.
                                        lastLastAdded.put("listaPosti", listaPosti.substring(0, (listaPosti.length()-3)));
                                        lastLastAdded.put("prezzoTotale", Float.toString(prezzoTotale));
                                        biglArray.add(curHash);
                                        lastLastAdded.put("ElencoBiglietti", biglArray);
                                    } else {
                                        // At i == 0 no group is open yet; otherwise the previous
                                        // group is finalised and added before a new one starts.
                                        if (i != 0) {
                                            lastLastAdded.put("listaPosti", listaPosti.substring(0, (listaPosti.length()-3)));
                                            lastLastAdded.put("prezzoTotale", Float.toString(prezzoTotale));
                                            lastLastAdded.put("ElencoBiglietti", biglArray);
                                            riepButArray.add(lastLastAdded);
                                        }

                                        lastLastAdded = new HashMap<>();
                                        // Copying the first ticket's fields gives the row its
                                        // title, date, time and pickup code.
                                        lastLastAdded.putAll(curHash);
                                        biglArray = new ArrayList<>();
                                        listaPosti = curHash.get("IdPosto") + " - ";
                                        // Prezzo and Supplemento must parse as floats, otherwise
                                        // parseFloat throws and grouping stops.
                                        prezzoTotale = Float.parseFloat(curHash.get("Prezzo"));
                                        prezzoTotale = prezzoTotale + Float.parseFloat(curHash.get("Supplemento"));
                                        biglArray.add(curHash);
                                    }
                                    prevHash = curHash;
                                }

                                // Aggiunge l'ultimo gruppo
                                if (lastLastAdded != null) {
                                    // Reached with a non-null group whenever the array had at
                                    // least one row, which the enclosing check guarantees.
                                    lastLastAdded.put("listaPosti", listaPosti.substring(0, (listaPosti.length()-3)));
                                    lastLastAdded.put("prezzoTotale", Float.toString(prezzoTotale));
                                    lastLastAdded.put("ElencoBiglietti", biglArray);
                                    riepButArray.add(lastLastAdded);
                                }

                                // DataEvento is expected as day-month-year with dashes and
                                // OraEvento as hours and minutes, joined by one space before
                                // parsing.
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                // Sorts groups by event start, earliest first; Collections.sort is
                                // stable, so groups with the same start keep their arrival order.
                                Collections.sort(riepButArray, new Comparator<HashMap<String, Object>>() {
                                    @Override
                                    public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                                        Date lhsDate = null;
                                        Date rhsDate = null;

                                        try {
                                            lhsDate = dateFormat.parse(lhs.get("DataEvento") + " " + lhs.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            rhsDate = dateFormat.parse(rhs.get("DataEvento") + " " + rhs.get("OraEvento"));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        return lhsDate.compareTo(rhsDate);
                                    }
                                });

                                empty.setVisibility(View.GONE);
                                adapter.setItem(riepButArray);
                                swipeView.setRefreshing(false);
                            } else {
                                // Passing null empties the list so no stale bookings remain under
                                // the placeholder.
                                adapter.setItem(null);
                                empty.setVisibility(View.VISIBLE);
                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetInfoPrenotazioniError(String error) {
                if (Constants.DEBUG) {
                    Log.d("APIGetInfoPrenotazioni", "Error: " + error);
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
        api.getFullData(curCinema);
    }

    /**
     * Non-cancelable error dialog: Ok closes it and pops the current container's top fragment,
     * Retry closes it and runs refreshAction again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        refreshAction();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation dialog in which the negative slot holds "Si": it clears the logged-in flag and
     * replaces this screen with LoginFragment flagged fromTickets, passing false to
     * replaceFragment; the neutral "No" only closes the dialog.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.LogoutMessage))
                .setCancelable(false)
                .setTitle(getString(R.string.Logout))
                .setNegativeButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        stateManager.setIsLogged(false);
                        LoginFragment login = new LoginFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("fromTickets", true);
                        login.setArguments(args);
                        stateManager.getCurFragment().replaceFragment(login, false);
                    }
                })
                .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * These lifecycle overrides only call the superclass.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
