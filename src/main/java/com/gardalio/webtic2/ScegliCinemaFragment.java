/*
 * Builds a screen for picking a cinema for the film held in the app's shared state manager. It
 * shows the film's poster and uppercase title, an optional trailer button, an optional banner and
 * a three-tab host whose child fragments list favourite cinemas, all cinemas and a locate view.
 * onCreateView runs in a fixed order: it reads the current film and cinema, builds the poster URL,
 * calls initView to create the tabs, picks the starting tab, then wires the trailer and the
 * banner. onViewCreated styles the action bar afterwards, and onDestroy releases the banner.
 */
package com.gardalio.webtic2;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.thefinestartist.finestwebview.FinestWebView;

public class ScegliCinemaFragment extends Fragment {

	private View rootView;
	/**
	 * Assigned only in initView, so it is null until onCreateView has reached that call.
	 */
	public FragmentTabHost mTabHost;
	
	/**
	 * Tab tags passed to newTabSpec and compared in the tab-change listener to decide which
	 * indicator looks selected.
	 */
	private static final String TAG_1 = "tab1";
	private static final String TAG_2 = "tab2";
	private static final String TAG_3 = "tab3";
	
	private ActionBar actionBar;
	private MyStateManager stateManager;
	/**
	 * Set only when the current film has a non-blank trailer code; read later by the trailer
	 * button's click listener.
	 */
	private String trailerUrl = null;
	
	/**
	 * Assigned only when Constants.HaveBanner is true, so it stays null otherwise and onDestroy
	 * skips it.
	 */
	private AdView mAdView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_sceglicinema, container, false); 
		setHasOptionsMenu(false);  
		getActivity().invalidateOptionsMenu(); 		
		// Locks this screen to portrait while it is shown.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The application context is cast to DataManager to reach the state manager that holds the
		// current film and cinema as string maps.
		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		SimpleDraweeView imgLocandina = (SimpleDraweeView) rootView.findViewById(R.id.locandina);
		ProgressBar progLocandina = (ProgressBar) rootView.findViewById(R.id.locandinaProgress);
		// Defaults used in the poster URL when nothing better is found: an empty hash and "0" for
		// both ids.
		String hashTitoloFilm = "";
		String id_cinema = "0";
		String iCodFilm = "0";
		// A non-empty HashTitoloFilm wins and leaves both ids at "0". Otherwise the ids come from
		// the current cinema, or from Constants.IdCinema in single-cinema builds. For example,
		// hash "abc" gives idcinema=0&idevento=0&hash=abc, while cinema "12" with film "345" gives
		// idcinema=12&idevento=345&hash=.
		if(stateManager.getCurFilm().containsKey("HashTitoloFilm") 
				&& stateManager.getCurFilm().get("HashTitoloFilm") != null 
				&& !stateManager.getCurFilm().get("HashTitoloFilm").equals(""))
		{
			hashTitoloFilm = stateManager.getCurFilm().get("HashTitoloFilm");
		}else{
			if(stateManager.getCurCinema() != null){
				id_cinema = stateManager.getCurCinema().get("id_cinema");
				iCodFilm = stateManager.getCurFilm().get("iCodFilm");
			}else{
				if(Constants.SingleCinema){
					id_cinema = Constants.IdCinema;
					iCodFilm = stateManager.getCurFilm().get("iCodFilm");
				}
			}				
		}			
		
		String urlImg = "https://mobile.ticketservice.example/mobile/HandlerLocandina.ashx?idcinema=" + id_cinema + "&idevento=" + iCodFilm + "&t=0&i=png-l&hash="+hashTitoloFilm;
		imgLocandina.setImageURI(urlImg);
		imgLocandina.setVisibility(View.VISIBLE);
		// The spinner is hidden as soon as the URI is set, without waiting for the image to load.
		progLocandina.setVisibility(View.GONE);
		
		// Only a present title is written; otherwise the text view keeps whatever the layout gives
		// it.
		if(stateManager.getCurFilm().get("TitoloFilm")!=null){
			TextView txtTitolo = (TextView) rootView.findViewById(R.id.titolo);
			String titoloUppercase = stateManager.getCurFilm().get("TitoloFilm").toUpperCase();
			txtTitolo.setText(titoloUppercase);
		}
		
		// Must run before setCurrentTab below, because it creates mTabHost and its three tabs.
		initView();
		
		// An empty favourites list opens the second tab (the cinema list) instead of the
		// favourites tab. A null list leaves the host on its first tab.
		if(stateManager.getPreferiti(getActivity()) != null && stateManager.getPreferiti(getActivity()).size() == 0){
			mTabHost.setCurrentTab(1);
		}
		
		// The button is made visible only for a non-blank trailer code; otherwise the loader and
		// button keep their layout visibility.
		if(stateManager.getCurFilm()!=null && stateManager.getCurFilm().get("iCodTrailerYouTube")!=null && !stateManager.getCurFilm().get("iCodTrailerYouTube").trim().equals("")){
			trailerUrl = stateManager.getCurFilm().get("iCodTrailerYouTube");
			final ProgressBar loaderTrailer = (ProgressBar) rootView.findViewById(R.id.trailerProgress);
			Button btnTrailer = (Button) rootView.findViewById(R.id.trailer);
			loaderTrailer.setVisibility(View.GONE);
			btnTrailer.setVisibility(View.VISIBLE);
			btnTrailer.setOnClickListener(new View.OnClickListener() {						
				public void onClick(View v) {
					if(trailerUrl != null){
						playMovie(getActivity(), trailerUrl);
					}							 
				}
			});
		}

		if(Constants.HaveBanner){
			if (mAdView != null) mAdView.destroy(); // the banner of a view made before
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			mAdView.loadAd(adRequest);
			
			// Both callbacks set the content frame's top margin to the height of MainActivity's
			// tab widget plus one pixel. The bottom margin is the banner height in pixels after a
			// load, or 0 after a failure. For example, a 120 px tab bar and a 150 px banner give
			// margins (0, 121, 0, 150).
			mAdView.setAdListener(new AdListener() {
		        @Override
		        public void onAdLoaded() {
		            super.onAdLoaded();
		            // Code to be executed when an ad finishes loading.
		            try{
		            	MainActivity activity = (MainActivity)getActivity();
		    			int tabsH = activity.mTabHost.getTabWidget().getHeight();
		    			
		    			FrameLayout fr =(FrameLayout)rootView.findViewById(R.id.realtabcontent);
		    			RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) fr.getLayoutParams();  
		    			mLayoutParams.setMargins(0, tabsH + 1, 0, mAdView.getAdSize().getHeightInPixels(getActivity())); 
		    			fr.setLayoutParams(mLayoutParams);
		            }catch(Exception e){
		            }
		        }

		        @Override
		        public void onAdFailedToLoad(int errorCode) {
		            super.onAdFailedToLoad(errorCode);
		            // Code to be executed when an ad request fails.
		            try{
		            	MainActivity activity = (MainActivity)getActivity();
		    			int tabsH = activity.mTabHost.getTabWidget().getHeight();
		    			
		    			FrameLayout fr =(FrameLayout)rootView.findViewById(R.id.realtabcontent);
		    			RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) fr.getLayoutParams();  
		    			mLayoutParams.setMargins(0, tabsH + 1, 0, 0);  
		    			fr.setLayoutParams(mLayoutParams);
		            }catch(Exception e){
		            }
		        }
		    });
		}
		
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView and replaces the action bar title with a custom view showing the
		// choose-cinema string. The bar gets up navigation and the colour from
		// Constants.ActionBarColor.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// A transparent drawable is set as the icon so no logo shows beside the custom title.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent))); 
			TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			title.setText(getString(R.string.ScegliCinema));
		}

	}

	/**
	 * Sets up the tab host on the child fragment manager, installs the selection-styling listener,
	 * then adds the three tabs.
	 */
	private void initView() {
		 // Inizializzazione del TabHost
        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // setup must precede addTab; it binds the host to realtabcontent, where each tab's
        // fragment is placed.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent); 
        mTabHost.getTabWidget().setDividerDrawable(null); 
        // Each indicator holds a tabSelected and a tabUnselected layout. For the chosen tag, that
        // tab's selected layout is shown and the other two tabs show their unselected layouts. The
        // null checks cover tab indices that have not been added yet.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                       
            	if(tabId.equals(TAG_1))
				{					
        			RelativeLayout v1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
        			if (v1 != null){
        				RelativeLayout vSelected1 = (RelativeLayout) v1.findViewById(R.id.tabSelected); 	
                        RelativeLayout vUnselected1 = (RelativeLayout) v1.findViewById(R.id.tabUnselected);
        				vSelected1.setVisibility(View.VISIBLE);
        				vUnselected1.setVisibility(View.GONE);
        			}
        			RelativeLayout v2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
        			if (v2 != null){
        				RelativeLayout vSelected2 = (RelativeLayout) v2.findViewById(R.id.tabSelected); 	
        				RelativeLayout vUnselected2 = (RelativeLayout) v2.findViewById(R.id.tabUnselected);
        				vSelected2.setVisibility(View.GONE);
        				vUnselected2.setVisibility(View.VISIBLE);
        			}
        			RelativeLayout v3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
        			if (v3 != null){
        				RelativeLayout vSelected3 = (RelativeLayout) v3.findViewById(R.id.tabSelected); 	
        				RelativeLayout vUnselected3 = (RelativeLayout) v3.findViewById(R.id.tabUnselected);
        				vSelected3.setVisibility(View.GONE);
        				vUnselected3.setVisibility(View.VISIBLE);
        			}
				}
				else if(tabId == TAG_2)
				{					
					RelativeLayout v1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (v1 != null){
						RelativeLayout vSelected1 = (RelativeLayout) v1.findViewById(R.id.tabSelected); 	
                        RelativeLayout vUnselected1 = (RelativeLayout) v1.findViewById(R.id.tabUnselected);
						vSelected1.setVisibility(View.GONE);
						vUnselected1.setVisibility(View.VISIBLE);
					}
					RelativeLayout v2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (v2 != null){
						RelativeLayout vSelected2 = (RelativeLayout) v2.findViewById(R.id.tabSelected); 	
						RelativeLayout vUnselected2 = (RelativeLayout) v2.findViewById(R.id.tabUnselected);
						vSelected2.setVisibility(View.VISIBLE);
						vUnselected2.setVisibility(View.GONE);
					}
					RelativeLayout v3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (v3 != null){
						RelativeLayout vSelected3 = (RelativeLayout) v3.findViewById(R.id.tabSelected); 	
						RelativeLayout vUnselected3 = (RelativeLayout) v3.findViewById(R.id.tabUnselected);
						vSelected3.setVisibility(View.GONE);
						vUnselected3.setVisibility(View.VISIBLE);
					}
				}
				else if(tabId==TAG_3)
				{					
					RelativeLayout v1 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(0);
					if (v1 != null){
						RelativeLayout vSelected1 = (RelativeLayout) v1.findViewById(R.id.tabSelected); 	
                        RelativeLayout vUnselected1 = (RelativeLayout) v1.findViewById(R.id.tabUnselected);
						vSelected1.setVisibility(View.GONE);
						vUnselected1.setVisibility(View.VISIBLE);
					}
					RelativeLayout v2 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(1);
					if (v2 != null){
						RelativeLayout vSelected2 = (RelativeLayout) v2.findViewById(R.id.tabSelected); 	
						RelativeLayout vUnselected2 = (RelativeLayout) v2.findViewById(R.id.tabUnselected);
						vSelected2.setVisibility(View.GONE);
						vUnselected2.setVisibility(View.VISIBLE);
					}
					RelativeLayout v3 = (RelativeLayout) mTabHost.getTabWidget().getChildTabViewAt(2);
					if (v3 != null){
						RelativeLayout vSelected3 = (RelativeLayout) v3.findViewById(R.id.tabSelected); 	
						RelativeLayout vUnselected3 = (RelativeLayout) v3.findViewById(R.id.tabUnselected);
						vSelected3.setVisibility(View.VISIBLE);
						vUnselected3.setVisibility(View.GONE);
					}
				}                        
            }
        });
        // One bundle is shared by all three tabs and tells each child fragment it was opened from
        // this screen.
        Bundle args = new Bundle();
		args.putBoolean("fromSceglicinema", true);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_1).setIndicator(createTabIndicator(getString(R.string.Preferiti).toUpperCase())),
				CinemaPreferitiFragment.class, args);
		// Either fragment class is registered under TAG_2 at index 1, so the listener and
		// setCurrentTab(1) work in both configurations.
		if(Constants.HaveProvinces){
			mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
					CinemaExpandableFragment.class, args);
		}else{
			mTabHost.addTab(mTabHost.newTabSpec(TAG_2).setIndicator(createTabIndicator(getString(R.string.Cinema).toUpperCase())),
					CinemaListFragment.class, args);
		}
		mTabHost.addTab(mTabHost.newTabSpec(TAG_3).setIndicator(createTabIndicator(getString(R.string.Localizza).toUpperCase())), 
				CinemaLocalizzaFragment.class, args); 
    }


	/**
	 * Static so other screens can reuse it. A URL ending in ".mp4" is played by TrailerActivity as
	 * a direct file. If DataManager can extract a YouTube id, TrailerActivity gets that id plus
	 * type "youtube". Anything else opens in an in-app FinestWebView.
	 */
	static void playMovie(Activity activity, String trailerUrl){
		if(trailerUrl.contains(".mp4") && trailerUrl.endsWith(".mp4")){
			Intent intent = new Intent(activity, TrailerActivity.class);
			intent.putExtra("url", trailerUrl);
			activity.startActivity(intent);
		}else{
			if (DataManager.getYouTubeId(trailerUrl) != null) {
				String videoId = DataManager.getYouTubeId(trailerUrl);
				Intent intent = new Intent(activity, TrailerActivity.class);
				intent.putExtra("url", videoId);
				intent.putExtra("type", "youtube");
				activity.startActivity(intent);
			}else{
				new FinestWebView.Builder(activity).show(trailerUrl);
			}			
		}	
	}
	
	/**
	 * Inflates a tab_indicator view against the tab widget without attaching it. The label goes
	 * into both title views, so it appears whichever of the selected or unselected layouts is
	 * visible.
	 */
	private View createTabIndicator(String text)
	{
		View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
		TextView textView1 = (TextView)tabView.findViewById(R.id.text_view_tab_title1);
        TextView textView2 = (TextView)tabView.findViewById(R.id.text_view_tab_title2);
        textView1.setText(text);
        textView2.setText(text);
        return tabView;
	}

	/**
	 * Only delegates to the superclass; the screen is built once in onCreateView.
	 */
	public void onResume() {
		super.onResume();

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onPause() {
		super.onPause();
	}

	/**
	 * Releases the banner created in onCreateView; before that point, or without a banner, mAdView
	 * is null and nothing is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdView != null) {
			mAdView.destroy();
		}
	}
	
	/**
	 * No extra state is saved; on recreation the screen is rebuilt from the state manager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}
