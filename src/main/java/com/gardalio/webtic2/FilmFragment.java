/*
 * Hosts three tabbed film lists in a FragmentTabHost that uses this fragment's child fragment
 * manager, with an optional banner ad below them. onCreateView registers the parent container with
 * the shared state manager, builds the tabs through initView and, when Constants.HaveBanner is
 * set, loads the ad. The ad's listener resizes the tab content area once the load succeeds or
 * fails. onViewCreated then styles the support action bar, and onResume may switch to the second
 * tab when the state manager's static flags ask to show a film.
 */
package com.gardalio.webtic2;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FilmFragment extends Fragment {

    /**
     * Banner shown under the tab content; it is loaded in onCreateView only when
     * Constants.HaveBanner is set, and released in onDestroy.
     */
    private AdView mAdView;

    public DataManager dataManager;
    /**
     * Shared state held by the application; it records the container fragment that the child
     * screens navigate in.
     */
    private MyStateManager stateManager;
    private View rootView;

    /**
     * Inner tab host whose tab contents are child fragments placed in R.id.realtabcontent.
     */
    private FragmentTabHost mTabHost;
    /**
     * Tab ids; the change listener maps them to indicator indexes 0, 1 and 2, the order in which
     * initView adds them.
     */
    private final static String TAG_1 = "tab1";
    private final static String TAG_2 = "tab2";
    private final static String TAG_3 = "tab3";

    private ActionBar actionBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the caller adds the returned view to container.
        rootView = inflater.inflate(R.layout.fragment_film, container, false);

        // Declares no options menu and asks the activity to rebuild its menu without entries from
        // this fragment.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The application context must be a DataManager, or this cast throws.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        dataManager = (DataManager) getActivity().getApplication();
        // The parent fragment must be a BaseContainerFragment. The tab fragments later call
        // replaceFragment and popFragment on it through the state manager to navigate.
        stateManager.setCurFragment((BaseContainerFragment) getParentFragment());

        // initView reads rootView, so it must run after the inflation above.
        initView();

        if (Constants.HaveBanner) {
            // Look up the AdView as a resource and load a request.
            if (mAdView != null) mAdView.destroy(); // the banner of a view made before
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The listener sets the content frame's margins once the ad outcome is known, so the
            // content sits between the activity's tab bar and the banner.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Any exception in here, such as a failed cast or a null activity after the
                    // fragment is detached, is swallowed and leaves the layout as it was.
                    try {
                        // The activity must be MainActivity, whose mTabHost gives the tab bar
                        // height used for the top margin.
                        int tabHeight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.realtabcontent);

                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();

                        // Top margin is the tab bar height plus one pixel, and bottom margin is
                        // the banner height. For example, a 120 px tab bar and a 150 px banner
                        // give margins of 121 at the top and 150 at the bottom.
                        params.setMargins(0, tabHeight + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity()));

                        frameLayout.setLayoutParams(params);

                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    try {
                        int tabHeight = ((MainActivity)getActivity()).mTabHost.getTabWidget().getHeight();
                        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.realtabcontent);

                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();

                        // When the ad fails to load, no banner space is reserved, so only the top
                        // margin is kept.
                        params.setMargins(0, tabHeight + 1, 0, 0);

                        frameLayout.setLayoutParams(params);

                    } catch (Exception ignored) {
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The activity must be an AppCompatActivity; it may have no action bar, hence the null
        // check.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            // Shows the custom logo layout in place of the title; setDisplayShowCustomEnabled
            // below is what makes it visible.
            actionBar.setCustomView(R.layout.actionbar_logocinema);
            // Color.parseColor throws IllegalArgumentException if Constants.ActionBarColor is not
            // a valid color string.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // A transparent drawable leaves the icon slot empty.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    private void initView() {
        // The layout must contain a FragmentTabHost with the framework id android.R.id.tabhost.
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // Tab fragments go through the child fragment manager, so they belong to this fragment and
        // are shown in R.id.realtabcontent.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // Removes the dividers drawn between tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
        // Each indicator holds a selected and an unselected layer, and exactly one of them is
        // shown.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab whose id matches shows its tabSelected layer, and the other two show
                // their tabUnselected layer. getChildTabViewAt returns null for an index with no
                // tab view yet, so each lookup is checked. Every indicator layout must contain
                // both layer ids, or the setVisibility calls throw.
                if (tabId.equals(TAG_1)) {
                    RelativeLayout rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.VISIBLE);
                        rlU.setVisibility(View.GONE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }

                } else if (tabId == TAG_2) {
                    RelativeLayout rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.VISIBLE);
                        rlU.setVisibility(View.GONE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }
                } else if (tabId == TAG_3) {
                    RelativeLayout rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.GONE);
                        rlU.setVisibility(View.VISIBLE);
                    }
                    rl2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
                    if (rl2 != null) {
                        RelativeLayout rlS = (RelativeLayout) rl2.findViewById(R.id.tabSelected);
                        RelativeLayout rlU = (RelativeLayout) rl2.findViewById(R.id.tabUnselected);
                        rlS.setVisibility(View.VISIBLE);
                        rlU.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Tabs are added in this order, giving the indexes 0, 1 and 2 that the change listener and
        // onResume rely on. Titles are upper-cased, and in the first two, line breaks are replaced
        // with spaces.
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.FilmDiOggi).toUpperCase().replace("\n", " "))),
                FilmOggiFragment.class, null);
        // Index 1, the tab that onResume can bring forward.
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.FilmsAZ).toUpperCase().replace("\n", " "))),
                FilmAZFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.OggiAlCinema).toUpperCase())),
                OACFragment.class, null);
    }

    /**
     * Inflates one indicator against the tab widget to get its layout params, without attaching
     * it. It writes the same title into both title views, so they always read alike.
     */
    private View createTabIndicator(String title) {
        View tabview = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
        TextView tv1 = (TextView) tabview.findViewById(R.id.text_view_tab_title1);
        tv1.setText(title);

        TextView tv2 = (TextView) tabview.findViewById(R.id.text_view_tab_title2);
        tv2.setText(title);

        return tabview;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On any resume where the shared flags ask for a film or a film sheet and showFilmId is
        // not empty, tab index 1 is selected. mTabHost is already set, because onCreateView runs
        // before onResume.
        if ((MyStateManager.showFilm || MyStateManager.showSchedaFilm) && !MyStateManager.showFilmId.equals("")) {
            mTabHost.setCurrentTab(1);
        }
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

        // mAdView stays null when no banner was loaded, so the check is needed.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
