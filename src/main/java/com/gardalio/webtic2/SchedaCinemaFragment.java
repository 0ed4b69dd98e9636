/*
 * Shows one cinema's detail screen: a header with name, address, city and phone, two tabs of film
 * lists hosted as child fragments, a favourites toggle, a navigate action and an optional banner
 * ad. Shared state lives in the application's MyStateManager, which holds the current cinema map,
 * its fetched info and the container fragment used for going back. onCreateView fills the header
 * from the current cinema and starts an APIGetInfoCinema fetch. Its callback moves to the UI
 * thread, stores the info and fills the phone line, or shows a retry/back dialog on error.
 * Constants.SingleCinema switches the favourites button, the up arrow and where the header data
 * comes from.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.NavigationTool;
import com.gardalio.helper.api.APIGetInfoCinema;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class SchedaCinemaFragment extends Fragment {

	/**
	 * Tab tags; onTabChanged compares the selected tag against these to decide which indicator
	 * shows its selected layer.
	 */
	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";

	private FragmentTabHost mTabHost;
	private View rootView;
	private TextView title;
	private ActionBar actionBar;
	/**
	 * Shared store read and written by every method here, fetched from the application context in
	 * onCreateView before anything else uses it.
	 */
	private MyStateManager stateManager;
	/**
	 * Chooses between starting a new fetch and reusing the info already held by the state manager
	 * when the view is built.
	 */
	private boolean loaded = false;
	/**
	 * Kept as a field so it can be destroyed when the view is rebuilt and again in onDestroy.
	 */
	private AdView mAdView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_schedacinema, container, false);

		// Together with invalidateOptionsMenu this makes the activity rebuild its menu so
		// onCreateOptionsMenu adds the navigate item for this screen.
		setHasOptionsMenu(true);

		getActivity().invalidateOptionsMenu();

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must be assigned before refreshAction, whose callback and the dialog it may open both
		// read stateManager.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		
		// In single-cinema mode the parent container is recorded as the current fragment, so
		// loadError's OK button has a fragment to pop.
		if (Constants.SingleCinema) {
			stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		}

		if (!loaded) {
			refreshAction();
		} else {
			if (stateManager.getCurCinemaInfo() != null) {
				setCinemaInfo();
			}
		}

		if (stateManager.getCurCinema() != null) {
 			// Lowercased then capitalized per word, with "Uci " restored to upper case; e.g. "UCI
 			// CINEMAS" -> "uci cinemas" -> "Uci Cinemas" -> "UCI Cinemas".
 			if (stateManager.getCurCinema().get("cinema") != null) {
 				((TextView) rootView.findViewById(R.id.nome)).setText((WordUtils.capitalize(stateManager.getCurCinema().get("cinema").toLowerCase()).replace("Uci ", "UCI ")));
			}
			if (stateManager.getCurCinema().get("indirizzo") != null) {
				((TextView) rootView.findViewById(R.id.indirizzo)).setText(WordUtils.capitalize(stateManager.getCurCinema().get("indirizzo").toLowerCase()));
			}

			// City and province joined; "MILANO" and "MI" give "Milano, Mi". A null city with a
			// province present yields ", Mi", and both null leave the line empty.
			String strText = "";
			if (stateManager.getCurCinema().get("citta") != null) {
				strText = WordUtils.capitalize(stateManager.getCurCinema().get("citta").toLowerCase());
			}
			if (stateManager.getCurCinema().get("provincia") != null) {
				strText += ", ";
				strText += WordUtils.capitalize(stateManager.getCurCinema().get("provincia").toLowerCase());
			}
			((TextView) rootView.findViewById(R.id.citta)).setText(strText);
		}

		final Button preferiti = (Button) rootView.findViewById(R.id.btnPreferiti);
		if (!Constants.SingleCinema) {
			// The click toggles the favourite from the state manager's current answer rather than
			// the button state, then mirrors the result in the button's selected look.
			preferiti.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					if (stateManager.isPreferito(getActivity(), stateManager.getCurCinema())) {
	
						stateManager.delPreferiti(getActivity(), stateManager.getCurCinema());
						preferiti.setSelected(false);
					} else {
	
						stateManager.addPreferiti(getActivity(), stateManager.getCurCinema());
						preferiti.setSelected(true);
					}
				}
			});
	
			// Initial selected state shows whether the current cinema is already a favourite.
			preferiti.setSelected(stateManager.isPreferito(getActivity(), stateManager.getCurCinema()));
		} else {
			preferiti.setVisibility(View.GONE);
		}
		
		// Runs before the ad code because the ad listener resizes realtabcontent, which initView
		// binds the tab host to.
		initView();

		if (Constants.HaveBanner) {
			if (mAdView != null) mAdView.destroy(); // the banner of a view made before
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			// Both callbacks push the tab content below the activity's tab bar (its height plus
			// 1); a loaded banner also reserves its own pixel height at the bottom. E.g. tab bar
			// 120 px and banner 150 px give margins top 121, bottom 150; a failed load gives 121
			// and 0. Any exception, such as the fragment having no activity, leaves the layout as
			// it was.
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
	
					try {
						int tabH = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
	
						FrameLayout v = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
	
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
						params.setMargins(0, (tabH+1), 0, mAdView.getAdSize().getHeightInPixels(getActivity()));
						v.setLayoutParams(params);
	
					} catch (Exception ex) {}
				}
	
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
	
					try {
						int tabH = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
	
						FrameLayout v = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
	
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
						params.setMargins(0, (tabH+1), 0, 0);
						v.setLayoutParams(params);
	
					} catch (Exception ex) {}
				}
			});
		}

		if (!Constants.SingleCinema) {
			final String idCinema = stateManager.getCurCinema().get("id_cinema");
		}

		return rootView;
	}

	/**
	 * Starts a full info fetch; results and errors both come back through the callback and are
	 * applied on the UI thread, and only while the fragment still has an activity.
	 */
	private void refreshAction() {
		APIGetInfoCinema apiGetInfoCinema = new APIGetInfoCinema(getActivity(), new APIGetInfoCinema.APIGetInfoCinemaCallback() {

			@Override
			public void onAPIGetInfoCinemaOk(final HashMap<String, String> info) {

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Stored before setCinemaInfo runs, since that method reads the info
							// from the state manager, not from this map.
							stateManager.setCurCinemaInfo(info);

							// With a single cinema the header has no current cinema to start from,
							// so the fetched map becomes the current cinema; "nome" is copied to
							// "cinema" so code that reads the "cinema" key finds the name.
							if (Constants.SingleCinema) {
								info.put("cinema", info.get("nome"));
								stateManager.setCurCinema(info);
								((TextView) rootView.findViewById(R.id.nome)).setText(WordUtils.capitalize(info.get("nome")));
								((TextView) rootView.findViewById(R.id.indirizzo)).setText(WordUtils.capitalize(info.get("indirizzo")));

								String strText = "";
								if (stateManager.getCurCinema().get("citta") != null) {
									strText = WordUtils.capitalize(info.get("citta").toLowerCase());
								}
								if (stateManager.getCurCinema().get("provincia") != null) {
									strText += ", ";
									strText += WordUtils.capitalize(info.get("provincia").toLowerCase());
								}
								((TextView) rootView.findViewById(R.id.citta)).setText(strText);
							}

							setCinemaInfo();
						}
					});
				}
			}

			@Override
			public void onAPIGetInfoCinemaError(String error) {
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
		apiGetInfoCinema.getFullData();
	}

	/**
	 * Writes the phone line as "<b>Tel:</b> number". The cinema's own number wins, with the
	 * call-centre number as fallback; a value that is null or blank after trimming counts as
	 * absent, and if both are absent the view keeps its layout text.
	 */
	private void setCinemaInfo() {
		
		if (stateManager.getCurCinemaInfo() != null) {
			TextView utente = (TextView) rootView.findViewById(R.id.tel);
			if ((stateManager.getCurCinemaInfo().get("telefono") != null) && (!stateManager.getCurCinemaInfo().get("telefono").trim().equals(""))) {
				utente.setText(Html.fromHtml("<b>" + getString(R.string.Tel) + ":</b> " + stateManager.getCurCinemaInfo().get("telefono")));
			} else {
				if ((stateManager.getCurCinemaInfo().get("telefono_call_center") != null) && (!stateManager.getCurCinemaInfo().get("telefono_call_center").trim().equals(""))) {
					utente.setText(Html.fromHtml("<b>" + getString(R.string.Tel) + ":</b> " + stateManager.getCurCinemaInfo().get("telefono_call_center")));
				}
			}
		}
	}

	/**
	 * Non-cancelable dialog, so the user must choose: OK pops the current container fragment to
	 * leave the screen, Retry runs the same fetch again and can reopen this dialog if it fails
	 * again.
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
		builder.create().show();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Up navigation is offered only when there are several cinemas to return to; the stock
		// title and icon are replaced by a custom title view with the schedule-screen text.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
 			if (!Constants.SingleCinema) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);	
			}

			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

			TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			actionBarTitle.setText(getString(R.string.SchedaCinema));
		}
	}

	/**
	 * Tabs are set up with the child fragment manager, so the film fragments are nested in this
	 * fragment and drawn inside realtabcontent.
	 */
	private void initView() {
		mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

		mTabHost.getTabWidget().setDividerDrawable(null);

		// Each indicator holds a selected and an unselected layer; the chosen tab shows its
		// selected layer and the others their unselected one. getChildTabViewAt returns null for
		// an index with no tab, and the null checks then skip that slot.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				if (tabId.equals(TAG_1)) {
					RelativeLayout relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.VISIBLE);
						relLayUnSel.setVisibility(RelativeLayout.GONE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

				} else if (tabId == TAG_2) {
					RelativeLayout relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.VISIBLE);
						relLayUnSel.setVisibility(RelativeLayout.GONE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

				} else if (tabId == TAG_3) {
					RelativeLayout relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.GONE);
						relLayUnSel.setVisibility(RelativeLayout.VISIBLE);
					}

					relLayHelp = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (relLayHelp != null) {
						RelativeLayout relLaySel = (RelativeLayout) relLayHelp.findViewById(R.id.tabSelected);
						RelativeLayout relLayUnSel = (RelativeLayout) relLayHelp.findViewById(R.id.tabUnselected);

						relLaySel.setVisibility(RelativeLayout.VISIBLE);
						relLayUnSel.setVisibility(RelativeLayout.GONE);
					}
				}
			}
		});

		// The same arguments go to both tab fragments, marking that they are opened from a cinema
		// screen.
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromCinema", true);

		// Labels are upper-cased and line breaks replaced by spaces so each label stays on one
		// line.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n", " "))), FilmOggiFragment.class, bundle);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n", " "))), FilmAZFragment.class, bundle);
	}

	/**
	 * Inflated against the tab widget without attaching, so it gets the widget's layout params;
	 * both title views receive the same label.
	 */
	private View createTabIndicator(String strText) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		TextView title = (TextView) v.findViewById(R.id.text_view_tab_title1);
		title.setText(strText);
		TextView title2 = (TextView) v.findViewById(R.id.text_view_tab_title2);
		title2.setText(strText);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The icon is tinted through the state manager and the item is always shown in the action
		// bar.
		final Drawable aggDrawable = getResources().getDrawable(R.drawable.icon_navigate);
		MenuItem aggiornaItem = menu.add(getString(R.string.ScegliNavigatore));
		aggiornaItem.setIcon(stateManager.setActionBarDrawableColor(getActivity(), aggDrawable));
		aggiornaItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		aggiornaItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				if (NavigationTool.CanNavigate(getActivity())) {
					if ((stateManager.getCurCinema().get("latitudine") != null) && (stateManager.getCurCinema().get("longitudine") != null)) {
						// Coordinates may use a decimal comma, which Double.parseDouble rejects,
						// so "45,4642" is turned into "45.4642" first. Nothing happens when either
						// coordinate is missing.
						NavigationTool.Navigate(getActivity(), Double.parseDouble(stateManager.getCurCinema().get("latitudine").replace(",", ".")), Double.parseDouble(stateManager.getCurCinema().get("longitudine").replace(",", ".")));
					}
				} else {
					Toast.makeText(getActivity(), R.string.missing_navigation_intent, Toast.LENGTH_LONG).show();
				}

				// Returning false leaves the click unconsumed, so normal menu handling still runs.
				return false;
			}
		});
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

	/**
	 * Releases the banner held by the last view built.
	 */
	public void onDestroy() {
		super.onDestroy();

		if (mAdView != null) mAdView.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
