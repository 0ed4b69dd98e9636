/*
 * Lists OAC feed items from APIGetOAC in a pull-to-refresh list, with the same caching as the
 * bookings screen: the adapter is built once, and a fetch runs on first creation, on a swipe or on
 * retry. Tapping an item passes its "description" HTML to OACFeedFragment, pushed through the
 * shared state manager's current container. A failed fetch shows a dialog offering retry or going
 * back through the fragment manager's back stack.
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
import com.gardalio.helper.adapter.OACAdapter;
import com.gardalio.helper.api.APIGetOAC;

import java.util.ArrayList;
import java.util.HashMap;

public class OACFragment extends Fragment {

    private ListView listView;
    private boolean loaded = false;
    /**
     * Holds the API's string maps unchanged, one per feed item.
     */
    private OACAdapter<HashMap<String, String>> adapter = null;
    private SwipeRefreshLayout swipeView;
    private MyStateManager stateManager;
    private RelativeLayout empty;
    private ActionBar actionBar;
    private TextView title;

    public OACFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_oac, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Unlike the bookings screen this does not call setCurFragment, so getCurFragment returns
        // whichever container registered last.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        // A new adapter means no data yet, so a fetch follows; a kept adapter from an earlier view
        // keeps its rows and skips it.
        if (adapter == null) {
            adapter = new OACAdapter<>(getActivity());
            adapter.setFParent(this);
            adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's holder, stored in the view tag, gives the adapter position of the
                    // tapped item.
                    int position = ((OACAdapter.PointsHolder)v.getTag()).position;
                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> mia = (HashMap<String, String>) adapter.getItem(position);
                        OACFeedFragment oacFeedFragment = new OACFeedFragment();
                        Bundle args = new Bundle();
                        // Only the item's "description" value is passed, under the key "html".
                        args.putString("html", mia.get("description"));
                        oacFeedFragment.setArguments(args);
                        stateManager.getCurFragment().replaceFragment(oacFeedFragment, true);
                    }
                }
            });
            loaded = false;
        } else {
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
        // A swipe shows the indicator and starts a new fetch.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                refreshAction();
            }
        });

        // Fetches only when the adapter was just created.
        if (!loaded) {
            refreshAction();
        }

        return rootView;
    }

    /**
     * Starts an asynchronous fetch; the success path updates the adapter on the UI thread.
     */
    private void refreshAction() {
        APIGetOAC api = new APIGetOAC(getActivity(), new APIGetOAC.APIGetOACCallback() {
            @Override
            public void onAPIGetOACOk(final ArrayList<HashMap<String, String>> array) {
                // The result is dropped when no list view or adapter has been attached, or when
                // the fragment has no activity.
                if (listView == null) {
                    return;
                }
                if (listView.getAdapter() == null) {
                    return;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-empty list replaces the adapter contents; a null or empty
                            // result leaves the previous rows in place.
                            if ((array != null) && (array.size() > 0)) {
                                if (Constants.DEBUG) {
                                    Log.d("FilmOACFragment", "setItems: " + array.size());
                                }

                                adapter.setItem(array);
                                swipeView.setRefreshing(false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAPIGetOACError(String error) {
                // Logs only in debug builds before showing the error dialog.
                if (Constants.DEBUG) {
                    Log.d("APIGetOAC", "Error: " + error);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                    swipeView.setRefreshing(false);
                }
            }
        });
        api.getFullData();
    }

    /**
     * Non-cancelable error dialog: Ok closes it and pops the fragment manager's back stack, Retry
     * closes it and calls refreshAction again.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        getFragmentManager().popBackStack();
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
