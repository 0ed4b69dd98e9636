/*
 * Shows films as an alphabetical list split into letter sections, with a side column of letters
 * that jumps to each section, pull-to-refresh, an empty view and an error dialog offering retry or
 * back. onCreateView builds the adapter and its two tap listeners only when no adapter or section
 * adapter exists yet, and then fetches; otherwise it reattaches what the fields still hold and
 * skips the network call. refreshAction picks one of two API requests from fromCinema and
 * Constants.SingleCinema, and on success moves to the UI thread, passes the list to setItems and
 * then opens any film the shared state manager has asked for. Every navigation goes through
 * stateManager.getCurFragment().replaceFragment, after the chosen film is stored with setCurFilm.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.adapter.FilmsAZAdapter;
import com.gardalio.helper.api.APIGetAllFilmsFromGroup;
import com.gardalio.helper.api.APIGetFilms;
import com.mobsandgeeks.adapters.Sectionizer;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapters, sectionizer and fullList live in fields, so they outlast a destroyed view as long as
 * this fragment instance is kept, which is what lets onCreateView skip reloading.
 */
public class FilmAZFragment extends Fragment {
	
	private SwipeRefreshLayout swipeView;
	private RelativeLayout empty;
	private LinearLayout mIndexerLayout;
	private ListView listView;
	/**
	 * Set to true only when onCreateView finds both adapters already built; it then reuses them
	 * instead of fetching.
	 */
	private boolean loaded = false;
    private MyStateManager stateManager;
    /**
     * Stays false unless the "fromCinema" argument is present and true; it decides which API is
     * called and where a tapped film leads.
     */
    private boolean fromCinema;
    /**
     * Last non-null list passed to setItems; kept so createIndexer can rebuild the letter column
     * for a recreated view without a new request.
     */
    private ArrayList<HashMap<String, String>> fullList;
	
	   @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.fragment_filmaz, container, false);
		setHasOptionsMenu(false);
		// With no menu of its own, invalidating makes the activity rebuild its options menu.
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The state manager comes from the application object, so the current film and the pending
		// show-film request are shared with the other fragments.
		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		if (getArguments() != null) { 
			if (getArguments().containsKey("fromCinema")) { 
				if (getArguments().getBoolean("fromCinema")) fromCinema = true;
			}
		}
		// sectionAdapter is only created in setItems, so a view recreated before the first
		// successful load still counts as not loaded and fetches again.
		if (this.adapter == null || sectionAdapter == null) { 
			this.adapter = new FilmsAZAdapter<HashMap<String, String>>(this.getActivity()); 
			this.adapter.setFParent(this); 
			// Row tap: the position comes from the PointsHolder tag of the tapped view and is
			// looked up in the flat adapter, not in the section adapter with its header rows.
			this.adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() { 
				@Override 
				public void onClick(View view) { 
					FilmsAZAdapter.PointsHolder h = (FilmsAZAdapter.PointsHolder)view.getTag(); 
					int position = h.position;  
					if (adapter.getItem(position) != null) { 
						@SuppressWarnings("unchecked") 
						HashMap<String, String> curFilm = (HashMap<String, String>) adapter.getItem(position);
						stateManager.setCurFilm(curFilm); 
						// Without fromCinema and with more than one cinema, the film leads to
						// ScegliCinemaFragment; otherwise it goes straight to OrariFragment.
						if (!fromCinema && !Constants.SingleCinema) {
							ScegliCinemaFragment newF = new ScegliCinemaFragment();  
							stateManager.getCurFragment().replaceFragment(newF, true);
						}
						else {
							OrariFragment newF = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(newF, true); 
						}
			     } 
				} 
			}); 
			// Info tap opens SchedaFilmFragment, passing "fromFilm" true only when this list was
			// not opened with fromCinema.
			this.adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() { 
				@Override 
				public void onClick(View view) {
					FilmsAZAdapter.PointsHolder h = (FilmsAZAdapter.PointsHolder)view.getTag(); 
					int position = h.position;  
					if (adapter.getItem(position) != null) { 
						@SuppressWarnings("unchecked") 
						HashMap<String, String> curFilm = (HashMap<String, String>) adapter.getItem(position); 
						stateManager.setCurFilm(curFilm);
						SchedaFilmFragment newF = new SchedaFilmFragment();
						Bundle b = new Bundle();
						if (!fromCinema) b.putBoolean("fromFilm", true);
						newF.setArguments(b);
						stateManager.getCurFragment().replaceFragment(newF, true); 
					} 
				} 
			}); 
			this.loaded = false; 
		} 
		else { 
			this.loaded = true; 
		} 
		// The section is the first character of TitoloFilm2 when its uppercase form is a letter A
		// to Z, else "#". The character is returned as written, so "alien" gives "a" and "Alien"
		// gives "A", while "9 mesi" gives "#". TitoloFilm2 must be present and non-empty, or
		// substring throws.
		alphabetSectionizer = new Sectionizer<HashMap<String, String>>() { 
			@Override 
			public String getSectionTitleForItem(HashMap<String, String> instance) {
				String section;
		        final Pattern pattern = Pattern.compile("[A-Z]");
		        final Matcher matcher = pattern.matcher(instance.get("TitoloFilm2").substring(0,1).toUpperCase());
		        if (!matcher.matches()) {
		              section="#";
		        }
		        else {
		        	section = instance.get("TitoloFilm2").substring(0,1); 
		        }
				return section; 
			} 
		}; 
		mIndexerLayout = (LinearLayout) view.findViewById(R.id.indexer_layout);
		listView = (ListView) view.findViewById(R.id.films_ListView);
		//Disable "filtering on key press"
		listView.setTextFilterEnabled(false);
	    swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe1);
	    swipeView.setColorScheme(android.R.color.holo_blue_dark,
	      android.R.color.holo_blue_light,
	      android.R.color.holo_green_light,
	      android.R.color.holo_green_light);
	    swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	      @Override
	      public void onRefresh() {
				swipeView.setRefreshing(true);
	    	  refreshAction(); 
	     } 
	   }); 
		empty = (RelativeLayout) view.findViewById(R.id.films_empty);
		empty.setVisibility(View.GONE);
		// A new view has a new ListView and letter column, so on reuse the existing sectionAdapter
		// is attached again and the index is rebuilt from fullList, with the empty view chosen by
		// the adapter's count.
		if (!loaded) {
    	  refreshAction(); 
		}
		else if (loaded) { 
			listView.setAdapter(sectionAdapter); 
			createIndexer(fullList);
			if (adapter.getCount() == 0) { 
				empty.setVisibility(View.VISIBLE); 
				listView.setVisibility(View.GONE); 
			} 
			else { 
				empty.setVisibility(View.GONE); 
				listView.setVisibility(View.VISIBLE); 
			} 
		}
		return view;
	 }
	
	@SuppressWarnings("unchecked")
	private void refreshAction() {
		  // With no cinema chosen and several cinemas, films of the whole group are requested;
		  // otherwise APIGetFilms is used. Both calls start with getFullData, and their callbacks
		  // switch to the UI thread with runOnUiThread before touching any view.
		  if (!fromCinema && !Constants.SingleCinema) new APIGetAllFilmsFromGroup(getActivity(), new APIGetAllFilmsFromGroup.APIGetAllFilmsFromGroupCallback(){

				@Override
				public void onAPIGetAllFilmsFromGroupOk(final ArrayList<HashMap<String, String>> arr) {
					// Results are dropped when the fragment has no activity or no list yet, so
					// nothing is shown for them.
					if (listView != null && getActivity() != null) getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							setItems(arr);
							swipeView.setRefreshing(false);
							// Open the film requested from outside, matched by code or by title
							if ((stateManager.showFilm || stateManager.showSchedaFilm) && !stateManager.showFilmId.equals("")) {
								for(int itemTab=0;itemTab<arr.size();itemTab++) { 
									// An id made only of digits is compared exactly with iCodFilm;
									// any other id is compared without case against TitoloFilm and
									// then HashTitoloFilm. For example "1234" matches iCodFilm
									// "1234", and "up" matches TitoloFilm "UP". An empty id never
									// gets here because of the check above.
									if (TextUtils.isDigitsOnly(stateManager.showFilmId)) {
										if (arr.get(itemTab).containsKey("iCodFilm") && arr.get(itemTab).get("iCodFilm").equals(stateManager.showFilmId)) {
											HashMap<String, String> curFilm = arr.get(itemTab);
											stateManager.setCurFilm(curFilm); 
											// showSchedaFilm wins over showFilm. Each branch
											// clears only its own flag but always empties
											// showFilmId, so the request cannot match again on the
											// next refresh.
											if (stateManager.showSchedaFilm) {
												SchedaFilmFragment newF = new SchedaFilmFragment();
												Bundle b = new Bundle();
												if (!fromCinema) b.putBoolean("fromFilm", true);
												newF.setArguments(b);
												stateManager.getCurFragment().replaceFragment(newF, true); 
												stateManager.showSchedaFilm = false;
												stateManager.showFilmId = "";
											}
											else  {
												if (!fromCinema && !Constants.SingleCinema) {
													ScegliCinemaFragment newF = new ScegliCinemaFragment();
													stateManager.getCurFragment().replaceFragment(newF, true);
												}
												else {
													OrariFragment newF = new OrariFragment();
													stateManager.getCurFragment().replaceFragment(newF, true); 
												}
												stateManager.showFilm = false;
												stateManager.showFilmId = "";
											}
											// Only the first matching film is opened. If none
											// matches, the flags and id stay set for a later load.
											break;
								     } 
								}
									else {
										if (arr.get(itemTab).containsKey("TitoloFilm") && arr.get(itemTab).get("TitoloFilm").toLowerCase().equals(stateManager.showFilmId.toLowerCase())) {
											HashMap<String, String> curFilm = arr.get(itemTab);
											stateManager.setCurFilm(curFilm); 
											if (stateManager.showSchedaFilm) {
												SchedaFilmFragment newF = new SchedaFilmFragment();
												Bundle b = new Bundle();
												if (!fromCinema) b.putBoolean("fromFilm", true);
												newF.setArguments(b);
												stateManager.getCurFragment().replaceFragment(newF, true); 
												stateManager.showSchedaFilm = false;
												stateManager.showFilmId = "";
											}
											else  {
												if (!fromCinema && !Constants.SingleCinema) {
													ScegliCinemaFragment newF = new ScegliCinemaFragment();
													stateManager.getCurFragment().replaceFragment(newF, true);
												}
												else {
													OrariFragment newF = new OrariFragment();
													stateManager.getCurFragment().replaceFragment(newF, true); 
												}
												stateManager.showFilm = false;
												stateManager.showFilmId = "";
											}
											break;
										}
										else if (arr.get(itemTab).containsKey("HashTitoloFilm") && arr.get(itemTab).get("HashTitoloFilm").toLowerCase().equals(stateManager.showFilmId.toLowerCase())) {
										HashMap<String, String> curFilm = arr.get(itemTab);
										stateManager.setCurFilm(curFilm); 
										if (stateManager.showSchedaFilm) {
											SchedaFilmFragment newF = new SchedaFilmFragment();
											Bundle b = new Bundle();
											if (!fromCinema) b.putBoolean("fromFilm", true);
											newF.setArguments(b);
											stateManager.getCurFragment().replaceFragment(newF, true); 
											stateManager.showSchedaFilm = false;
											stateManager.showFilmId = "";
										}
										else  {
											if (!fromCinema && !Constants.SingleCinema) {
												ScegliCinemaFragment newF = new ScegliCinemaFragment();
												stateManager.getCurFragment().replaceFragment(newF, true);
											}
											else {
												OrariFragment newF = new OrariFragment();
												stateManager.getCurFragment().replaceFragment(newF, true); 
											}
											stateManager.showFilm = false;
											stateManager.showFilmId = "";
										}
										break;
									}
									}
								}
							}
						}
					}); 
				}

				@Override
				public void onAPIGetAllFilmsFromGroupError(String err) {
					// The error text is logged only in debug builds. The user always gets the
					// dialog, as long as the fragment is still attached.
					if (Constants.DEBUG) Log.d("APIGetAllFilmsFromGroup", "Error: "+err);
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loadError(); 
							swipeView.setRefreshing(false);
						} 
					});
				}
		  }).getFullData(); 
		  else new APIGetFilms(getActivity(), new APIGetFilms.APIGetFilmsCallback(){

				@Override
				public void onAPIGetFilmsOk(final ArrayList<HashMap<String, String>> arr) {
					if (listView != null && getActivity() != null) getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							setItems(arr); 
							swipeView.setRefreshing(false);
							// Open the film requested from outside, matched by code or by title
							if ((stateManager.showFilm || stateManager.showSchedaFilm) && !stateManager.showFilmId.equals("")) {
								for(int itemTab=0;itemTab<arr.size();itemTab++) { 
									if (TextUtils.isDigitsOnly(stateManager.showFilmId)) {
										if (arr.get(itemTab).containsKey("iCodFilm") && arr.get(itemTab).get("iCodFilm").equals(stateManager.showFilmId)) {
											HashMap<String, String> curFilm = arr.get(itemTab);
											stateManager.setCurFilm(curFilm); 
											if (stateManager.showSchedaFilm) {
												SchedaFilmFragment newF = new SchedaFilmFragment();
												Bundle b = new Bundle();
												if (!fromCinema) b.putBoolean("fromFilm", true);
												newF.setArguments(b);
												stateManager.getCurFragment().replaceFragment(newF, true); 
												stateManager.showSchedaFilm = false;
												stateManager.showFilmId = "";
											}
											else  {
												if (!fromCinema && !Constants.SingleCinema) {
													ScegliCinemaFragment newF = new ScegliCinemaFragment();
													stateManager.getCurFragment().replaceFragment(newF, true);
												}
												else {
													OrariFragment newF = new OrariFragment();
													stateManager.getCurFragment().replaceFragment(newF, true); 
												}
												stateManager.showFilm = false;
												stateManager.showFilmId = "";
											}
											break;
								     } 
								}
									else {
										if (arr.get(itemTab).containsKey("TitoloFilm") && arr.get(itemTab).get("TitoloFilm").toLowerCase().equals(stateManager.showFilmId.toLowerCase())) {
											HashMap<String, String> curFilm = arr.get(itemTab);
											stateManager.setCurFilm(curFilm); 
											if (stateManager.showSchedaFilm) {
												SchedaFilmFragment newF = new SchedaFilmFragment();
												Bundle b = new Bundle();
												if (!fromCinema) b.putBoolean("fromFilm", true);
												newF.setArguments(b);
												stateManager.getCurFragment().replaceFragment(newF, true); 
												stateManager.showSchedaFilm = false;
												stateManager.showFilmId = "";
											}
											else  {
												if (!fromCinema && !Constants.SingleCinema) {
													ScegliCinemaFragment newF = new ScegliCinemaFragment();
													stateManager.getCurFragment().replaceFragment(newF, true);
												}
												else {
													OrariFragment newF = new OrariFragment();
													stateManager.getCurFragment().replaceFragment(newF, true); 
												}
												stateManager.showFilm = false;
												stateManager.showFilmId = "";
											}
											break;
										}
										else if (arr.get(itemTab).containsKey("HashTitoloFilm") && arr.get(itemTab).get("HashTitoloFilm").toLowerCase().equals(stateManager.showFilmId.toLowerCase())) {
										HashMap<String, String> curFilm = arr.get(itemTab);
										stateManager.setCurFilm(curFilm); 
										if (stateManager.showSchedaFilm) {
											SchedaFilmFragment newF = new SchedaFilmFragment();
											Bundle b = new Bundle();
											if (!fromCinema) b.putBoolean("fromFilm", true);
											newF.setArguments(b);
											stateManager.getCurFragment().replaceFragment(newF, true); 
											stateManager.showSchedaFilm = false;
											stateManager.showFilmId = "";
										}
										else  {
											if (!fromCinema && !Constants.SingleCinema) {
												ScegliCinemaFragment newF = new ScegliCinemaFragment();
												stateManager.getCurFragment().replaceFragment(newF, true);
											}
											else {
												OrariFragment newF = new OrariFragment();
												stateManager.getCurFragment().replaceFragment(newF, true); 
											}
											stateManager.showFilm = false;
											stateManager.showFilmId = "";
										}
										break;
									}
									}
								}
							}
						}
					}); 
				}

				@Override
				public void onAPIGetFilmsError(String err) {
					if (Constants.DEBUG) Log.d("APIGetFilms", "Error: "+err);
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loadError(); 
							swipeView.setRefreshing(false);
						} 
					});
				}
		  }).getFullData(); 
	  }
	/**
	 * Holds the flat film list and the two tap listeners, and is created once per fragment
	 * instance.
	 */
	private FilmsAZAdapter<HashMap<String, String>> adapter = null;
	private Sectionizer<HashMap<String, String>> alphabetSectionizer = null; 
	/**
	 * Wraps adapter and adds a header row each time the sectionizer's title changes. A new one is
	 * built on every setItems.
	 */
	private SimpleSectionAdapter<HashMap<String, String>> sectionAdapter = null; 

	/**
	 * A null list is ignored, leaving the previous list, adapters and index on screen. Otherwise
	 * the list replaces fullList and the adapter's items, and a fresh section adapter with the
	 * fragment_film_header layout is attached before the index is rebuilt.
	 */
	private void setItems(ArrayList<HashMap<String, String>> arr) { 
		if (arr != null) { 
			if (Constants.DEBUG) Log.d("FilmAZFragment","setItems: "+arr.size()); 
			fullList = arr;
			adapter.setItem(arr); 
			sectionAdapter = new SimpleSectionAdapter<HashMap<String, String>>(getActivity(), 
					adapter, R.layout.fragment_film_header, R.id.cell_section, 
					alphabetSectionizer); 
			listView.setAdapter(sectionAdapter); 
			createIndexer(fullList);
			// An empty list hides the ListView and shows the empty layout instead.
			if (arr.size() == 0) { 
				empty.setVisibility(View.VISIBLE); 
				listView.setVisibility(View.GONE); 
			} 
			else { 
				empty.setVisibility(View.GONE); 
				listView.setVisibility(View.VISIBLE); 
			} 
		} 
	} 
	
	/**
	 * The dialog cannot be dismissed by back or outside taps. Ok closes it and pops this fragment
	 * through the state manager, and Retry closes it and runs refreshAction again. The caller
	 * stops the refresh spinner after the dialog is shown.
	 */
	private void loadError() { 
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(getString(R.string.ServerError))
			   .setCancelable(false)
		       .setTitle(getString(R.string.Errore))
		       .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
				         dialog.cancel();
				         stateManager.getCurFragment().popFragment();
		           }
		       })
		       .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
				         dialog.cancel();
				         refreshAction();
		           }
		       });

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	} 
	
    /**
     * Collects each distinct section title in the order it first appears in the list, not sorted.
     * For titles "9 mesi", "Alien", "Amici", "Bambi" the column reads "#", "A", "B". It uses the
     * same rule as alphabetSectionizer, so every letter shown exists as a section.
     */
    private void createIndexer(ArrayList<HashMap<String, String>> list) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int position = 0; position < list.size(); position++) {
			HashMap<String, String> element = list.get(position);
			String section;
	        final Pattern pattern = Pattern.compile("[A-Z]");
	        final Matcher matcher = pattern.matcher(element.get("TitoloFilm2").substring(0,1).toUpperCase());
	        if (!matcher.matches()) {
	              section="#";
	        }
	        else {
	        	section = element.get("TitoloFilm2").substring(0,1); 
	        }
			if (!titles.contains(section)) {
				titles.add(section);
			}
		}
		// Old letters are removed first, so a refresh replaces the column instead of appending to
		// it.
		mIndexerLayout.removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			TextView item = new TextView(getActivity());
			item.setText(titles.get(i));
			// setTextSize with a single float is in scaled pixels.
			item.setTextSize(12);
			item.setTextColor(getResources().getColor(R.color.white_color));
			item.setGravity(Gravity.CENTER);
			item.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// The tapped letter is read back from the TextView itself, so the click needs
					// no captured index.
					String section = ((TextView) v).getText().toString();
					// This scans the rows of the section adapter and jumps to the first one whose
					// section, as the sectionizer gives it ("#" included), is the tapped letter.
					for (int position = 0; position < listView.getAdapter().getCount(); position++) {
						if (section.equals(alphabetSectionizer.getSectionTitleForItem((HashMap<String,String>)listView.getAdapter().getItem(position)))) {
							listView.setSelection(position);
							break;
						}
					}
				}
			});
			mIndexerLayout.addView(item);
		}
	}
    
    /**
     * Returns the row's live child view when position pos is on screen, else a new view built by
     * the adapter and not attached to the list. With first visible 10 and 5 children, visible
     * positions are 10 to 14: pos 12 gives child 2, and pos 20 gives adapter.getView(20, null,
     * listView). The listView parameter hides the field of the same name.
     */
    public View getViewByPosition(int pos, ListView listView) {
     final int firstListItemPosition = listView.getFirstVisiblePosition();
     final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

       if (pos < firstListItemPosition || pos > lastListItemPosition ) {
             return listView.getAdapter().getView(pos, null, listView);
       } else {
             final int childIndex = pos - firstListItemPosition;
             return listView.getChildAt(childIndex);
       }
    }

	/**
	 * The lifecycle overrides from here to the end only call the superclass.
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
	
	/**
	 * Nothing is written to outState, so the list and adapters survive only in this instance's
	 * fields and are rebuilt by a new request after the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) { 
	    super.onSaveInstanceState(outState);
	}
}
