/*
 * Builds a three-tab cinema screen inside a container fragment, with tabs backed by
 * CinemaPreferitiFragment, a cinema fragment picked by Constants.HaveProvinces, and
 * CinemaLocalizzaFragment. onCreateView inflates the layout, registers the parent container with
 * the shared state manager, wires the logout icon, and then calls initView to build the
 * FragmentTabHost. The tab shown at start depends on whether the stored favourites list is empty.
 * A tab-change listener swaps each indicator's selected and unselected sublayouts so that only the
 * current tab looks active. Logging out clears the logged-in flag and replaces the container's
 * content with a LoginFragment.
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
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class TicketsFragment extends Fragment {

	private View rootView;

	/**
	 * Assigned only in initView, so it is null until onCreateView has called that method.
	 */
	private FragmentTabHost mTabHost;
	/**
	 * The tags identify the tabs in the change listener, and the indicator indexes 0, 1 and 2
	 * follow the order in which initView adds them.
	 */
	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";

	/**
	 * Obtained from the application context, which must be a DataManager; it also holds the
	 * current container fragment that logout navigates through.
	 */
	private MyStateManager stateManager;

	private boolean loaded = false;
	private ActionBar actionBar;
	private ImageView logout;
	private TextView title;
	
	private String toCinema = null;
	
	/**
	 * The order matters: the state manager must be set before the logout icon is tinted, and
	 * mTabHost must exist before the favourites check picks a start tab.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tickets, container, false);

		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
	
		// Arguments may be absent when the fragment is created without a bundle, so the optional
		// "cinema" string is read only after a null check.
		if(getArguments()!=null){
			if(getArguments().containsKey("cinema"))
				toCinema = getArguments().getString("cinema");
		}
		
		stateManager = ((DataManager) (getActivity().getApplicationContext()))
				.getStateManager();
		// The cast requires the parent fragment to be a BaseContainerFragment, otherwise it throws
		// a ClassCastException; logout later reads this container back to swap in the login
		// screen.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		
		logout = ((ImageView)rootView.findViewById(R.id.logout));
		Drawable d = getResources().getDrawable(R.drawable.logout);
		// The logout drawable is recoloured by the state manager before it is shown.
		logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), d));
		logout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		
		// Must run before the start-tab check below, because that check calls setCurrentTab on the
		// tab host created here.
		initView();

		// Without favourites, open the cinema list tab
		if(stateManager!=null && stateManager.getPreferiti(getActivity())!=null && stateManager.getPreferiti(getActivity()).size()==0)
			mTabHost.setCurrentTab(1);
		
		return rootView;
	}

	private void initView() {

		// The tab host is found by the platform id, and setup uses the child fragment manager so
		// that the tab fragments are nested in this fragment and shown in R.id.realtabcontent.
		mTabHost = ( FragmentTabHost )rootView.findViewById ( android.R.id.tabhost );
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		
		mTabHost.getTabWidget().setDividerDrawable ( null );

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// For tab 1, only the indicator at index 0 shows its tabSelected layout, and the
				// others show tabUnselected. getChildTabViewAt yields null for an index that has
				// no tab view yet, and the null checks skip that case.
				if (tabId.equals(TAG_1)) {
					RelativeLayout tabLayout = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					
					if (tabLayout != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.VISIBLE);
						tabUnselectTextView.setVisibility(View.GONE);
						
					}
					RelativeLayout tabLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (tabLayout1 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
					RelativeLayout tabLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (tabLayout3 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
				} else if (tabId == TAG_2) {
					// For TAG_2, only the middle indicator (index 1) is shown as selected.
					RelativeLayout tabLayout = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (tabLayout != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
					RelativeLayout tabLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (tabLayout1 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.VISIBLE);
						tabUnselectTextView.setVisibility(View.GONE);
						
					}
					RelativeLayout tabLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (tabLayout3 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
				} else if (tabId == TAG_3) {
					// For TAG_3, only the last indicator (index 2) is shown as selected.
					RelativeLayout tabLayout = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (tabLayout != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
					RelativeLayout tabLayout1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (tabLayout1 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout1.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.GONE);
						tabUnselectTextView.setVisibility(View.VISIBLE);
						
					}
					RelativeLayout tabLayout3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (tabLayout3 != null) {
						RelativeLayout tabSelectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabSelected);
						RelativeLayout tabUnselectTextView = (RelativeLayout)tabLayout3.findViewById(R.id.tabUnselected);
		
						tabSelectTextView.setVisibility(View.VISIBLE);
						tabUnselectTextView.setVisibility(View.GONE);
						
					}
				}
			}
		});

		// One Bundle instance is handed to all three tabs, and each is told it was opened from
		// this screen.
		Bundle args = new Bundle();
		args.putBoolean("fromTickets", true);
		
		mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(
				createTabIndicator(getString(R.string.Preferiti).toUpperCase())),

				CinemaPreferitiFragment.class, args);

		// Both branches register the cinema tab under TAG_2 at index 1, so the listener and the
		// start-tab choice for an empty favourites list work with either fragment class.
		if(Constants.HaveProvinces){
		    mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(
					createTabIndicator(getString(R.string.Cinema).toUpperCase())),
		
					CinemaExpandableFragment.class, args);
		}
		else{
		    mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(
					createTabIndicator(getString(R.string.Cinema).toUpperCase())),
		
					CinemaListFragment.class, args);
		}

		mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(
				createTabIndicator(getString(R.string.Localizza).toUpperCase())),

				CinemaLocalizzaFragment.class, args);

	}

	/**
	 * Inflates the indicator with the tab widget as the layout parent but does not attach it,
	 * because addTab attaches it. The same label is written into both title views.
	 */
	private View createTabIndicator(String name) {

		View custom_view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator,
				mTabHost.getTabWidget(), false);
		TextView titleTextView = (TextView)custom_view.findViewById(R.id.text_view_tab_title1);
		titleTextView.setText(name);
		titleTextView = (TextView)custom_view.findViewById(R.id.text_view_tab_title2);
		titleTextView.setText(name);

		return custom_view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView. It replaces the action bar title with a custom logo layout on a
		// black background with a transparent icon, and does nothing when the activity has no
		// support action bar.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		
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
	 * The non-cancelable dialog puts "Si" on the negative button and "No" on the neutral one.
	 * Confirming clears the logged-in flag and asks the container registered in the state manager
	 * to show a LoginFragment flagged fromTickets.
	 */
	private void logout(){
		AlertDialog.Builder wbdialog = new AlertDialog.Builder(getActivity());
		wbdialog.setMessage(getString(R.string.LogoutMessage))
		  .setCancelable(false)
		  .setTitle(getString(R.string.Logout))
		  .setNegativeButton(getString(R.string.Si),
		    new DialogInterface.OnClickListener() {
		     public void onClick(final DialogInterface dialog, final int id) {
		      dialog.cancel();
		  	  stateManager.setIsLogged(false);
				LoginFragment loginFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putBoolean("fromTickets", true);
				loginFragment.setArguments(args);
				stateManager.getCurFragment().replaceFragment(loginFragment, false);
		     }
		    }).setNeutralButton(getString(R.string.No),
		      new DialogInterface.OnClickListener() {
		       public void onClick(final DialogInterface dialog, final int id) {
		        dialog.cancel();
		       }
		      });
		  final AlertDialog wbalert = wbdialog.create();
		  wbalert.show();
	}


	/**
	 * These lifecycle overrides only delegate to the superclass.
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

	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
