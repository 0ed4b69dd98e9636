/*
 * Shows the user's past orders as an expandable list grouped by cinema. On the first view creation
 * it builds the adapter with no data and calls refreshAction. That method fetches every
 * transaction through APIGetAllTransactions, groups them under a normalised cinema name sorted A
 * to Z, orders each group newest event first, and hands both structures to the adapter on the UI
 * thread. A failed fetch opens a dialog offering retry or leaving the screen, and the logout icon
 * asks for confirmation before swapping in the login screen. The shared MyStateManager supplies
 * the current container fragment used for all navigation.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.StoricoOrdiniAdapter;
import com.gardalio.helper.api.APIGetAllTransactions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class StoricoOrdiniFragment extends Fragment {

	/**
	 * Obtained in onViewCreated; it is null when the activity has no support action bar.
	 */
	private ActionBar actionBar;
	private TextView title;
	private ImageView logout;
	
	private ExpandableListView listView;
	private StoricoOrdiniAdapter adapter = null;
	private RelativeLayout empty;
	private MyStateManager stateManager;

	/**
	 * Sorted, de-duplicated cinema names used as group headers; null until the first successful
	 * fetch.
	 */
	private List<String> listDataHeader;
	/**
	 * Maps each header in listDataHeader to that cinema's transactions, newest event first.
	 */
	private HashMap<String, List<HashMap<String, Object>>> listDataChild;
	
	/**
	 * True when the view is being recreated around an adapter this instance already built, so no
	 * new fetch is started.
	 */
	private boolean loaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_storicoordini,
				container, false);
		setHasOptionsMenu(false);
		// refresh menu
		getActivity().invalidateOptionsMenu();
		// lock orientation
		getActivity()
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		
		stateManager = ((DataManager) getActivity().getApplicationContext())
				.getStateManager();
		// Registers the enclosing container fragment as the current one, so the popFragment and
		// replaceFragment calls in the dialogs act on the container hosting this fragment.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		
		empty = (RelativeLayout) rootView.findViewById(R.id.storico_empty);
		
		logout = (ImageView) rootView.findViewById(R.id.logout);
		Drawable back = getResources().getDrawable(R.drawable.logout);
		logout.setImageDrawable(stateManager.setPrimaryDrawableColor(
				getActivity(), back));
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});		
		
		/*
		 * Inizio parte lista
		 */

		if (adapter == null) {
			// The adapter outlives the view. It is built once per fragment instance with the
			// still-null lists and reused when the view is recreated, which keeps the earlier data
			// without refetching.
			adapter = new StoricoOrdiniAdapter(getActivity(), listDataHeader, listDataChild);
			loaded = false;
		} else {
			loaded = true;
		}


		listView = (ExpandableListView) rootView
				.findViewById(R.id.storico_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);

		if (!loaded) {
			refreshAction();
		}

		/*
		 * Fine parte lista
		 */
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Restyles the action bar with the logo layout on black and hides the title and icon; all
		// of it is skipped when the activity has no support action bar.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setCustomView(R.layout.actionbar_logowebtic);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.WebticBlack)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));
		}

	}

	/**
	 * Starts an asynchronous fetch of all transactions; the callbacks either rebuild the grouped
	 * lists or show the error dialog. It also runs from the Retry button, and each run replaces
	 * the previous grouping.
	 */
	public void refreshAction() {
		new APIGetAllTransactions(
				getActivity(),
				new APIGetAllTransactions.APIGetAllTransactionsCallback() {

					@Override
					public void onAPIGetAllTransactionsOk(
							final ArrayList<HashMap<String, Object>> array) {

						// Checked on the callback's thread before anything is posted: with no
						// adapter attached there is nothing to fill, so the result is dropped.
						if (listView == null || listView.getAdapter() == null) {
							return;
						}
						// A null activity means the fragment is detached, and the result is then
						// discarded.
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// A null or empty result clears the adapter and shows the
									// empty-state layout instead.
									if (array != null && array.size() > 0) {
										
										if (Constants.DEBUG) {
											Log.d("APIGetAllTransactions", "setItems: " + array.size());
										}
										
										// Fresh collections are made on every run, so groups from
										// a previous fetch never linger.
										listDataHeader = new ArrayList<String>();
										listDataChild = new HashMap<String, List<HashMap<String, Object>>>();
										
										for (int z = 0; z < array.size(); z++) {
											
											HashMap<String, Object> customClass = array.get(z);
											// The header key is the cinema name lower-cased and
											// then capitalised word by word, so "GRAND HALL" and
											// "grand hall" both become "Grand Hall" and share one
											// group; each transaction is expected to hold a String
											// under "cinema".
											if (!listDataHeader.contains(WordUtils.capitalize(((String)customClass.get("cinema")).toLowerCase()))) {
												listDataHeader.add(WordUtils.capitalize(((String)customClass.get("cinema")).toLowerCase()));
											} 
											
										}
										
										// Plain String.compareTo orders by character code; the
										// capitalisation above stops case differences from
										// splitting the order.
										Collections.sort(listDataHeader, new Comparator<String>() {

											@Override
											public int compare(String lhs,
													String rhs) {
												return lhs.compareTo(rhs);
											}
											
										});
										
										// Parses data_evento and ora_evento joined with a space,
										// so the time part looks like "21:30". The comparator
										// shares this one instance, which is only used inside this
										// UI-thread runnable.
										final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
										
										for (int z = 0; z < listDataHeader.size(); z++) {
											
											String key = listDataHeader.get(z);
											
											ArrayList<HashMap<String, Object>> ar = new ArrayList<HashMap<String, Object>>();
											
											// Rescans every transaction for each header with the
											// same normalised key, so each transaction lands in
											// exactly one group.
											for (int j = 0; j < array.size(); j++) {
												HashMap<String, Object> customClass = array.get(j);
												if(WordUtils.capitalize(((String)customClass.get("cinema")).toLowerCase()).equals(key)) {
													ar.add(customClass);
												}
											}
											
											// most recent events first
											Collections.sort(ar, new Comparator<HashMap<String, Object>>() {

												@Override
												public int compare(
														HashMap<String, Object> lhs,
														HashMap<String, Object> rhs) {
													
													// A date or time that is missing or fails to parse
													// counts as the oldest, so that event goes last.
													Date date1 = new Date(0);
													try {
														date1 = df.parse(lhs.get("data_evento") + " " + lhs.get("ora_evento"));
													} catch (ParseException e) {
														e.printStackTrace();
													}
													Date date2 = new Date(0);
													try {
														date2 = df.parse(rhs.get("data_evento") + " " + rhs.get("ora_evento"));
													} catch (ParseException e) {
														e.printStackTrace();
													}
													// The arguments are reversed to sort descending: on
													// the same day, an event at 21:30 comes before one
													// at 18:00.
													return date2.compareTo(date1);
												}
												
											});
											
											listDataChild.put(key, ar);
											
										}

										// Hidden here because an earlier empty result may have
										// shown it.
										empty.setVisibility(View.GONE);

										adapter.setItems(listDataHeader, listDataChild);
									} else {
										adapter.setItems(null, null);
										empty.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}

					@Override
					public void onAPIGetAllTransactionsError(String error) {
						if (Constants.DEBUG) {
							Log.d("APIGetAllTransactions", "Error: " + error);
						}
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The error dialog is built on the UI thread and only while
									// the fragment is still attached.
									loadError();
								}
							});
						}
					}

				}).getFullData();
	}
	
	/**
	 * The dialog can't be cancelled, so the user must choose: Ok pops the current container
	 * fragment and leaves this screen, while Retry reruns refreshAction.
	 */
	private void loadError() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment().popFragment();
							}
						}).setNeutralButton(getString(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										refreshAction();
									}
								});
		AlertDialog error = builder.create();
		error.show();
	}
	
	/**
	 * Asks for confirmation, with Si on the negative button. Confirming marks the user logged out
	 * and replaces the container's content with a LoginFragment flagged fromWebtic; No only closes
	 * the dialog.
	 */
	private void logout() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.LogoutMessage))
				.setCancelable(false)
				.setTitle(getString(R.string.Logout))
				.setNegativeButton(getString(R.string.Si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.setIsLogged(false);
								LoginFragment lf = new LoginFragment();
								Bundle bundle = new Bundle();
								bundle.putBoolean("fromWebtic", true);
								lf.setArguments(bundle);
								stateManager.getCurFragment().replaceFragment(lf, false);
							}
						}).setNeutralButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog error = builder.create();
		error.show();
	}

	/**
	 * The lifecycle overrides below only delegate to Fragment. Nothing is written to the
	 * saved-state Bundle, so the adapter and the grouped lists survive only within this instance.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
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
