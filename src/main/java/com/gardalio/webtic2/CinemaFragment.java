/*
 * Builds a three-tab cinema screen inside a FragmentTabHost, with an optional ad banner that
 * resizes the tab content area. onCreateView inflates the layout, takes the shared state manager
 * from the application (a DataManager), registers the parent container fragment as the current
 * one, then builds the tabs in initView; tabs must exist before any setCurrentTab call. Each tab
 * indicator holds a tabSelected and a tabUnselected layout whose visibility the tab-change
 * listener swaps. The banner listener sets the content margins from the activity's tab widget
 * height and the banner height. onResume jumps to the Cinema tab while a static showCinema request
 * with a non-empty id is pending.
 */
package com.gardalio.webtic2;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CinemaFragment extends Fragment {

	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";
	private FragmentTabHost mTabHost;
	public DataManager dataManager;
	private MyStateManager stateManager;
	private ActionBar actionBar;
	private View rootView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is kept in rootView because initView and the ad listener look up children from
		// it later.
		rootView = inflater.inflate(R.layout.fragment_cinema, container, false);
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Both the application context and getApplication are cast to DataManager, so this
		// fragment only works when the application class is a DataManager.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
		dataManager = (DataManager) getActivity().getApplication();
		// The parent must be a BaseContainerFragment or this cast throws. Child tabs navigate
		// through stateManager.getCurFragment().replaceFragment, so registering the container here
		// makes their screens open inside it.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		initView();
		// When the Preferiti list exists but is empty, the second tab (Cinema) is opened instead.
		// A null list leaves the first tab selected.
		if (stateManager.getPreferiti(getActivity()) != null && stateManager.getPreferiti(getActivity()).size() == 0) {
			mTabHost.setCurrentTab(1);
		}

		// Banner pubblicitario
		if (Constants.HaveBanner) {
			// Declared final so the listener below can read the banner's size after it loads.
			final AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (Constants.DEBUG)
						Log.d("CinemaFragment", "onAdLoaded");
					try {
						int tabHeight = 0;
						// Reads the tab bar height from MainActivity's own mTabHost, so the host
						// activity must be a MainActivity. Any failure here, including a bad cast,
						// is caught below and logged only in debug builds.
						tabHeight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
						final FrameLayout tabcontent = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
						RelativeLayout.LayoutParams rllparams = (RelativeLayout.LayoutParams) tabcontent.getLayoutParams();
						int bannerHeight = mAdView.getAdSize().getHeightInPixels(getActivity());
						// Top margin clears the activity tab bar plus one pixel, and bottom margin
						// leaves room for the banner. Example: a 48 px tab bar and a 50 dp banner
						// at density 2.0 give margins top 49 and bottom 100.
						rllparams.setMargins(0, tabHeight + 1, 0, bannerHeight);
						tabcontent.setLayoutParams(rllparams);
					} catch (Exception ex) {
						if (Constants.DEBUG)
							Log.e("CinemaFragment", ex.getLocalizedMessage());
					}
				}
			       @Override
			        public void onAdFailedToLoad(int errorCode) {
			            super.onAdFailedToLoad(errorCode);
						if (Constants.DEBUG)
			            Log.e("CinemaFragment", "onAdFailedToLoad: " + errorCode);
			    		try {
							int tabHeight = 0;
							tabHeight = ((MainActivity) getActivity()).mTabHost.getTabWidget().getHeight();
							final FrameLayout tabcontent = (FrameLayout) rootView.findViewById(R.id.realtabcontent);
							RelativeLayout.LayoutParams rllparams = (RelativeLayout.LayoutParams) tabcontent.getLayoutParams();
							// With no banner shown, the bottom margin is 0 so the content reaches
							// the bottom edge. The top margin is computed as in onAdLoaded.
							rllparams.setMargins(0, tabHeight + 1, 0, 0);
							tabcontent.setLayoutParams(rllparams);	
			    		} catch (Exception ex) {
							if (Constants.DEBUG)
								Log.e("CinemaFragment", ex.getLocalizedMessage());
			    		}
			        }
			});
		}
		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.w("CinemaFragment", "onViewCreated");
		// Configures the support action bar with a custom logo layout and the configured colour.
		// Every step is skipped when the activity has no support action bar.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if(actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setCustomView(R.layout.actionbar_logocinema);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// A transparent drawable is set as the icon so no icon is drawn next to the custom
			// view.
			Drawable drawable = new ColorDrawable(getResources().getColor(android.R.color.transparent)); 
			actionBar.setIcon(drawable);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// showCinema and showCinemaId are static and shared with CinemaListFragment, which clears
		// both once it has opened the matching cinema. Until then, each resume selects index 1,
		// the Cinema tab, so its list can resolve the id.
		if (MyStateManager.showCinema) {
			if(!MyStateManager.showCinemaId.equals("")) {
				mTabHost.setCurrentTab(1);
			}
		}		
	}

	
	private void initView() {
		// The host must have the id android.R.id.tabhost, and setup must run before addTab. Tab
		// fragments are placed in the realtabcontent frame.
		mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		// Each branch walks all three indicators, showing tabSelected on the chosen tab and
		// tabUnselected on the other two. getChildTabViewAt returns null for indexes that have no
		// indicator yet, and the null checks let the listener run while fewer than three tabs are
		// added. Each indicator's root must be a RelativeLayout for the casts to succeed.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals(TAG_1)) {
					
					//First Tab
					RelativeLayout FirstTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if(FirstTabView!=null) {
					    // FirstTabView has now been found
						RelativeLayout FirstTabSelected = (RelativeLayout) FirstTabView.findViewById(R.id.tabSelected);
						RelativeLayout FirstTabUnselected = (RelativeLayout) FirstTabView.findViewById(R.id.tabUnselected);
						FirstTabSelected.setVisibility(View.VISIBLE);
						FirstTabUnselected.setVisibility(View.GONE);
					}
			
					//Second Tab
					RelativeLayout SecondTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if(SecondTabView!=null) {
					    // SecondTabView has now been found
						RelativeLayout SecondTabSelected = (RelativeLayout) SecondTabView.findViewById(R.id.tabSelected);
						RelativeLayout SecondTabUnselected = (RelativeLayout) SecondTabView.findViewById(R.id.tabUnselected);
						SecondTabSelected.setVisibility(View.GONE);
						SecondTabUnselected.setVisibility(View.VISIBLE);
					}
	
					//Third Tab
					RelativeLayout ThirdTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if(ThirdTabView!=null) {
					    // ThirdTabView has now been found
						RelativeLayout ThirdTabSelected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabSelected);
						RelativeLayout ThirdTabUnselected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabUnselected);
						ThirdTabSelected.setVisibility(View.GONE);
						ThirdTabUnselected.setVisibility(View.VISIBLE);
					}

				}
				else if (tabId == TAG_2) {
					
					//First Tab
					RelativeLayout FirstTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if(FirstTabView!=null) {
					    // FirstTabView has now been found
						RelativeLayout FirstTabSelected = (RelativeLayout) FirstTabView.findViewById(R.id.tabSelected);
						RelativeLayout FirstTabUnselected = (RelativeLayout) FirstTabView.findViewById(R.id.tabUnselected);
						FirstTabSelected.setVisibility(View.GONE);
						FirstTabUnselected.setVisibility(View.VISIBLE);
					}

					//Second Tab
					RelativeLayout SecondTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if(SecondTabView!=null) {
					    // SecondTabView has now been found
						RelativeLayout SecondTabSelected = (RelativeLayout) SecondTabView.findViewById(R.id.tabSelected);
						RelativeLayout SecondTabUnselected = (RelativeLayout) SecondTabView.findViewById(R.id.tabUnselected);
						SecondTabSelected.setVisibility(View.VISIBLE);
						SecondTabUnselected.setVisibility(View.GONE);
					}
	
					//Third Tab
					RelativeLayout ThirdTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if(ThirdTabView!=null) {
					    // ThirdTabView has now been found
						RelativeLayout ThirdTabSelected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabSelected);
						RelativeLayout ThirdTabUnselected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabUnselected);
						ThirdTabSelected.setVisibility(View.GONE);
						ThirdTabUnselected.setVisibility(View.VISIBLE);
					}

				}
				else if (tabId == TAG_3) {
					
					//First Tab
					RelativeLayout FirstTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if(FirstTabView!=null) {
					    // FirstTabView has now been found
						RelativeLayout FirstTabSelected = (RelativeLayout) FirstTabView.findViewById(R.id.tabSelected);
						RelativeLayout FirstTabUnselected = (RelativeLayout) FirstTabView.findViewById(R.id.tabUnselected);
						FirstTabSelected.setVisibility(View.GONE);
						FirstTabUnselected.setVisibility(View.VISIBLE);
					}

					//Second Tab
					RelativeLayout SecondTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if(SecondTabView!=null) {
					    // SecondTabView has now been found
						RelativeLayout SecondTabSelected = (RelativeLayout) SecondTabView.findViewById(R.id.tabSelected);
						RelativeLayout SecondTabUnselected = (RelativeLayout) SecondTabView.findViewById(R.id.tabUnselected);
						SecondTabSelected.setVisibility(View.GONE);
						SecondTabUnselected.setVisibility(View.VISIBLE);
					}
	
					//Third Tab
					RelativeLayout ThirdTabView = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if(ThirdTabView!=null) {
					    // ThirdTabView has now been found
						RelativeLayout ThirdTabSelected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabSelected);
						RelativeLayout ThirdTabUnselected = (RelativeLayout) ThirdTabView.findViewById(R.id.tabUnselected);
						ThirdTabSelected.setVisibility(View.VISIBLE);
						ThirdTabUnselected.setVisibility(View.GONE);
					}

				}
			}
		});

		// Tabs are added in a fixed order: index 0 Preferiti, 1 Cinema, 2 Localizza. The
		// setCurrentTab(1) calls elsewhere rely on this order.
		TabSpec tabSpec1 = mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase()));
		mTabHost.addTab(tabSpec1, CinemaPreferitiFragment.class, null);
		TabSpec tabSpec2 = null;
		// Both branches use the same tag TAG_2 and title. Only the fragment class differs:
		// CinemaExpandableFragment when HaveProvinces is set, CinemaListFragment otherwise.
		if (Constants.HaveProvinces) {
			tabSpec2 = mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase()));
			mTabHost.addTab(tabSpec2, CinemaExpandableFragment.class, null);
		} else {
			tabSpec2 = mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase()));
			mTabHost.addTab(tabSpec2, CinemaListFragment.class, null);		
		}
		TabSpec tabSpec3 = mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase()));
		mTabHost.addTab(tabSpec3, CinemaLocalizzaFragment.class, null);		
	}

	private View createTabIndicator(String title) {
	    // Inflated with the tab widget as parent so layout params fit, but not attached, because
	    // addTab attaches the indicator itself. Both title views receive the same text.
	    View v = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
	    TextView tv1 = (TextView) v.findViewById(R.id.text_view_tab_title1);
	    tv1.setText(title);
	    TextView tv2 = (TextView) v.findViewById(R.id.text_view_tab_title2);
	    tv2.setText(title);
	    return v;
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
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
