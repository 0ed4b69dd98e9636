/*
 * Shows the user's favourite cinemas in a list with pull-to-refresh and an empty-state panel, and
 * opens a follow-up screen when a cinema is tapped. The favourites come from the shared state
 * manager. When opened while choosing a cinema, the server's cinema list is fetched and trimmed to
 * the favourites first. The tapped cinema is stored in the state manager before navigating, so the
 * next fragment reads it from there.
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
import com.gardalio.helper.adapter.CinemaPreferitiListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;

import java.util.ArrayList;
import java.util.HashMap;

public class CinemaPreferitiFragment extends Fragment {
	private ListView listView;
	private TextView title;
	private ActionBar actionBar;
	private SwipeRefreshLayout swipeView;
	/**
	 * True only when the view is rebuilt around an adapter that already exists, so the parent tab
	 * switch on an empty result happens just on the first load.
	 */
	private boolean loaded=false;
	private RelativeLayout empty;
	private TextView emptyText;
	/**
	 * Kept on the fragment instance, so it and its listeners survive view recreation; onCreateView
	 * builds it only when it is null.
	 */
	private CinemaPreferitiListAdapter<HashMap<String, String>> adapter=null;
	private MyStateManager stateManager;
	/**
	 * Both flags are only ever set to true, never reset. If both are set, a tap follows
	 * fromScegliCinema.
	 */
	private boolean fromScegliCinema=false;
	private boolean fromTickets=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_cinemapreferiti, container, false);
		
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // The key is matched exactly as "fromSceglicinema"; a missing key or a false value leaves
        // the flag as it was.
        if(getArguments()!=null){
        	if(getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")){
        		fromScegliCinema=true;
        	}
        	
        	if(getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")){
        		fromTickets=true;
        	}
        }
        
		// The cast requires the application object to be a DataManager, otherwise this line
		// throws.
		stateManager=((DataManager) getActivity().getApplicationContext()).getStateManager();
		if(adapter==null){
			adapter=new CinemaPreferitiListAdapter<HashMap<String,String>>(getActivity());
			adapter.setFParent(this);
			adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					// The row position comes from the holder stored in the clicked view's tag, not
					// from the ListView.
					int index=((CinemaPreferitiListAdapter.PointsHolder) v.getTag()).position;
					if(adapter.getItem(index)!=null){
						HashMap<String,String> tmpSL=(HashMap<String,String>) adapter.getItem(index);
						// This must run before the replacement fragment is created, because the
						// destination reads the current cinema from the state manager.
						stateManager.setCurCinema(tmpSL);
						if(fromScegliCinema){
							OrariFragment orariFragment = new OrariFragment();
							stateManager.getCurFragment().replaceFragment(orariFragment, true);
						}else if(fromTickets){
							Bundle bundle = new Bundle();
							// Only the cinema's "id_cinema" value is passed, under the key
							// "cinema", not the whole map.
							bundle.putSerializable("cinema", tmpSL.get("id_cinema"));
							
							MyPrenotazioniFragment prenFragment = new MyPrenotazioniFragment();
							prenFragment.setArguments(bundle);
							
							stateManager.getCurFragment().replaceFragment(prenFragment, true);
						}else{
							SchedaCinemaFragment schedaFragment = new SchedaCinemaFragment();
							stateManager.getCurFragment().replaceFragment(schedaFragment, true);
						}
					}
				}
			});
			
			adapter.setInfoActionClickListener(new CommonAdapter.OnItemActionClickListener() {
				@Override
				public void onClick(View v) {
					int index=((CinemaPreferitiListAdapter.PointsHolder) v.getTag()).position;
					if(adapter.getItem(index)!=null){
						HashMap<String,String> tmpSL=(HashMap<String,String>) adapter.getItem(index);
						// Remove the cinema from the favourites and reload the list
						if(stateManager.isPreferito(getActivity(), tmpSL)){
							stateManager.delPreferiti(getActivity(), tmpSL);
							// Rebuilds the list from the updated favourites, so the removed row
							// disappears or the empty panel shows.
							refreshAction();
						}
					}
				}
			});
			
			// A fresh adapter has no data yet, so this counts as a first load.
			loaded=false;
		}else{
			loaded=true;
		}
		listView = (ListView) rootView.findViewById(R.id.cinema_ListView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);
		
		swipeView =(SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
		swipeView.setColorScheme(android.R.color.holo_blue_dark,
	            android.R.color.holo_blue_light,
	            android.R.color.holo_green_light,
	            android.R.color.holo_green_light);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
		    public void onRefresh() {
				// Forces the spinner on, because refreshAction is what turns it off when it
				// finishes.
				swipeView.setRefreshing(true);
				refreshAction();
			}
		});
		
		emptyText=(TextView) rootView.findViewById(R.id.empty);
		empty=(RelativeLayout) rootView.findViewById(R.id.cinema_empty);
		empty.setVisibility(View.GONE);
		// refreshAction sets the empty text again each time it shows the panel; this only covers
		// the first layout.
		if(fromScegliCinema){
			TextView txt=(TextView) empty.findViewById(R.id.empty);
			txt.setText(getString(R.string.PreferitiScegliCinemaEmpty));
		}
		
		refreshAction();
		
		return rootView;
	}

	/**
	 * Fills the list from the favourites. It asks the server only in cinema-choice mode with at
	 * least one favourite, and every path that completes stops the swipe spinner.
	 */
	private void refreshAction(){
		ArrayList<HashMap<String,String>> array=stateManager.getPreferiti(getActivity());
		if(fromScegliCinema&&array!=null&&array.size()>0){
			// When choosing a cinema, show only the favourites among the cinemas returned by the server
			APIGetCinemasFromCoordinateAndFilm apiEvents=new APIGetCinemasFromCoordinateAndFilm(getActivity(),new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String,String>> array) {
					// If the view was torn down before the reply arrived, it returns without
					// touching any views, including the spinner.
					if(listView==null||listView.getAdapter()==null)
						return;
					if(getActivity()!=null)
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// An empty or null server list leaves the current list and panel as
							// they are; only the spinner stops.
							if(array!=null&&array.size()>0){
								ArrayList<HashMap<String,String>> nArray=new ArrayList<HashMap<String,String>>();
								for(int i=0;i<array.size();i++){
									HashMap<String,String> item=array.get(i);
									// For example, if the server returns three cinemas and one of
									// them is a favourite, nArray holds just that one.
									if(stateManager.isPreferito(getActivity(), item)){
										nArray.add(item);
									}
								}
								if(nArray.size()==0){
									empty.setVisibility(View.VISIBLE);
									emptyText.setText(getString(R.string.PreferitiScegliCinemaEmpty));
									listView.setVisibility(View.GONE);
									// Switches the parent to its second tab, index 1, only on a
									// first load, and requires the parent fragment to be a
									// ScegliCinemaFragment.
									if(!loaded){
										((ScegliCinemaFragment)getParentFragment()).mTabHost.setCurrentTab(1);
									}
								}else{
									adapter.setItem(nArray);
									
									empty.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
								}
							}
							swipeView.setRefreshing(false);
						}
					});
				}

				@Override
				public void onAPIGetCinemasFromCoordinateAndFilmError(String message) {
					if(Constants.DEBUG){
						Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + message);
					}if(getActivity()!=null)
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loadError();
							swipeView.setRefreshing(false);
						}
						
					});
					
				}
			});
			apiEvents.getFullData();
		}else{
			// This path uses the stored favourites directly, with no network call.
			if(array!=null&&array.size()!=0){
				adapter.setItem(array);
				
				empty.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else{
				empty.setVisibility(View.VISIBLE);
				emptyText.setText(getString(R.string.PreferitiCinemaEmpty));
				listView.setVisibility(View.GONE);
			}
			swipeView.setRefreshing(false);
		}
	}

	/**
	 * Shows a dialog the user cannot dismiss by going back. Ok leaves this screen by popping the
	 * current fragment, and Retry runs refreshAction again.
	 */
	private void loadError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setMessage(getString(R.string.ServerError))
		       .setCancelable(false)
		       .setTitle(getString(R.string.Errore))
		       .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            dialog.cancel();
		            stateManager.getCurFragment().popFragment();
		           }
		       })
		       .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		        		refreshAction();
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * These lifecycle overrides only call the superclass and add no behaviour of their own.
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
