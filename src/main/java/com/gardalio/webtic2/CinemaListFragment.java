/*
 * Shows a swipe-refreshable list of cinemas whose row clicks lead to a screen chosen by how the
 * fragment was opened. The fromSceglicinema argument makes clicks open OrariFragment and loads
 * cinemas by coordinate and film. fromTickets makes clicks open MyPrenotazioniFragment. Otherwise
 * cinemas load by group and clicks open SchedaCinemaFragment. The adapter is kept on the fragment
 * instance, so a recreated view reuses the loaded list instead of fetching again. API callbacks
 * apply results on the UI thread, and failures show a dialog offering back or retry.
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
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class CinemaListFragment extends Fragment {

	private ListView listView;
	private SwipeRefreshLayout swipeView;
	private TextView title;
	private ActionBar actionBar;
	/**
	 * Set in onCreateView: false when a new adapter was just created and must be filled, true when
	 * an existing adapter is reused.
	 */
	private boolean loaded = false;
	/**
	 * Survives view recreation on the same fragment instance, so its items outlive the ListView
	 * they are shown in.
	 */
	private CinemaListAdapter<HashMap<String, String>> adapter = null;
	private MyStateManager stateManager;
	private boolean fromScegliCinema = false;
	private boolean fromTickets = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_cinemalist, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Flags are only ever set to true here, so missing arguments or missing keys leave them
		// false. If both are set, the fromScegliCinema branch wins at click time.
		if (getArguments() != null) {
			if (getArguments().containsKey("fromSceglicinema")) {
				if (getArguments().getBoolean("fromSceglicinema") == true) {
					fromScegliCinema = true;
				}
			}
			if (getArguments().containsKey("fromTickets")) {
				if (getArguments().getBoolean("fromTickets") == true) {
					fromTickets = true;
				}
			}
		}
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		if (adapter == null) {
			adapter = new CinemaListAdapter<HashMap<String, String>>(getActivity());
			adapter.setFParent(this);
			adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View view) {
					// The row position comes from the PointsHolder stored as the clicked view's
					// tag, so the adapter must tag action views that way.
					final int position = ((CinemaListAdapter.PointsHolder) view.getTag()).position;
					if (adapter.getItem(position) != null) {
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
						// The chosen cinema is stored before navigating because the destination
						// fragments take it from the state manager. The ticket screen also
						// receives only the id_cinema string under the key "cinema".
						stateManager.setCurCinema(item);
						if (fromScegliCinema) {
							OrariFragment frag = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(frag, true);											
						} else if (fromTickets) {
							Bundle b = new Bundle();
							b.putSerializable("cinema", item.get("id_cinema"));
							MyPrenotazioniFragment frag = new MyPrenotazioniFragment();
							frag.setArguments(b);
							stateManager.getCurFragment().replaceFragment(frag, true);
						} else {
							SchedaCinemaFragment frag = new SchedaCinemaFragment();
							stateManager.getCurFragment().replaceFragment(frag, true);							
						}
					}
				}
			});
			loaded = false;
		} else
			loaded = true;
		listView = (ListView) rootView.findViewById(R.id.cinema_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);
		swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
		// Four colours are passed, with the last repeated, for the refresh spinner.
		swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_light);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// The spinner is set explicitly so it also shows during retries started from the
				// error dialog.
				swipeView.setRefreshing(true);
				refreshAction();
			}
		});
		// Only a freshly created adapter triggers a fetch. A reused one keeps its items until the
		// user swipes.
		if (!loaded)
			refreshAction();
		return rootView;
	}

	private void refreshAction() {
		// The data source depends only on fromScegliCinema. The group API serves both the plain
		// and the tickets cases.
		if (!fromScegliCinema) {
			APIGetCinemasFromGroup api = new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
				public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> array) {
					// Callbacks can arrive after the view or activity is gone, so each guard
					// returns early instead of touching released views.
					if (listView == null)
						return;
					if (listView.getAdapter() == null)
						return;
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (array == null)
								return;
							// A null or empty result leaves the adapter's current items unchanged.
							if (array.size() > 0) {
								adapter.setItem(array);
								swipeView.setRefreshing(false);
								// Pending request search: an all-digits id is compared exactly
								// with id_cinema, and any other id is compared case-insensitively
								// with the cinema name. Example: "42" matches id_cinema "42", and
								// "Arena" matches a cinema named "ARENA". The first match opens
								// its page, and the static flags are cleared so later loads and
								// CinemaFragment.onResume do not repeat it. With no match, the
								// request stays pending.
								if (MyStateManager.showCinema) {
									if(!MyStateManager.showCinemaId.equals("")) { // se non è vuoto cerco il cinema
										for (int i = 0; i < array.size(); i++) { // scorro l'array
											if (TextUtils.isDigitsOnly(MyStateManager.showCinemaId)) { // se è un numero
												if (array.get(i).containsKey("id_cinema")) { // prendo l'id che è un numero
													String s = array.get(i).get("id_cinema");
													if (s.equals(MyStateManager.showCinemaId)) {
														stateManager.setCurCinema(array.get(i)); // determino il cinema
														SchedaCinemaFragment frag = new SchedaCinemaFragment(); // e apro la scheda
														stateManager.getCurFragment().replaceFragment(frag, true);														
														MyStateManager.showCinema = false;
														MyStateManager.showCinemaId = "";
														return;
													}
												}
											} else { // se è una stringa												
												if (array.get(i).containsKey("cinema")) { // prendo il nome del cinema									
													String s = array.get(i).get("cinema");
													s = s.toLowerCase();
													if (s.equals(MyStateManager.showCinemaId.toLowerCase())) {
														stateManager.setCurCinema(array.get(i)); // determino il cinema
														SchedaCinemaFragment frag = new SchedaCinemaFragment(); // e apro la scheda
														stateManager.getCurFragment().replaceFragment(frag, true);
														MyStateManager.showCinema = false;								
														MyStateManager.showCinemaId = "";
														return;
													}
												}
											}
										}
									}
								}
							}
						}
					});
				}
	
				public void onAPIGetCinemasFromGroupError(String err) {
					// Logged unconditionally, unlike the debug-gated logs elsewhere.
					Log.d("APIGetCinemasFromGroup", "Error: " + err);
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							loadError();
							swipeView.setRefreshing(false);
						}
					});
				}
			});
			api.getFullData();
		} else {
			APIGetCinemasFromCoordinateAndFilm api = new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
				public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> array) {
					if (listView == null)
						return;
					if (listView.getAdapter() == null)
						return;
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (array == null)
								return;
							if (array.size() > 0) {
								if (Constants.DEBUG) Log.d("onAPIGetCinemasFromCoordinateAndFilmOk", "setItems: " + array.size());
								adapter.setItem(array);
								swipeView.setRefreshing(false);
							}
						}
					});
				}
	
				public void onAPIGetCinemasFromCoordinateAndFilmError(String err) {
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable() {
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

	/**
	 * The dialog cannot be dismissed without a choice. Ok pops the current container fragment, and
	 * Retry repeats refreshAction with the same data source.
	 */
	private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError)).setCancelable(false).setTitle(getString(R.string.Errore))
			.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					stateManager.getCurFragment().popFragment();
				}
			}).setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					refreshAction();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * These overrides only call through to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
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
