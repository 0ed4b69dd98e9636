/*
 * Shows the seat map for the current event, lets the user pick seats and a tariff for each, and
 * keeps a running total before handing the choice on to the next booking step. On first display
 * refreshAction fetches the map through APIGetMappaEvento, and prepareMap turns each seat into a
 * SeatMap with a drawable chosen from its type, status and sector slot before passing the list to
 * MapCustom. Taps come back through seatSelected, which runs the adjacency checks and then
 * selectPriceFromSeat or the deselection path; both end in updateSeatWithPrice. That method keeps
 * the selected list, the total and the confirm button in step. The fields outlive the view, so a
 * recreated view is rebuilt from the cached map instead of calling the service again.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MapCustom;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APIGetMappaEvento;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Screen fragment whose data comes from the shared state manager and the map service, and whose
 * output is the selected list and total written back to the state manager on confirm.
 */
public class MappaFragment extends Fragment {
	
	/**
	 * Taken from the application context in onCreateView; supplies the current film, cinema, event
	 * and mode string ("prenota", "cinecard" or "acquista"), and receives the final price and
	 * seats.
	 */
	private MyStateManager stateManager;
	
	private View rootView;
    private ActionBar actionBar;
    /**
     * Legend popup; stays null until setLegenda runs after a successful map load, which is why the
     * menu click checks for null.
     */
    private QuickAction quickAction;
    
    // Controlli
    private Button conferma;
    private MapCustom mapView;
    
	private TextView title;
	private TextView prezzo_value;
	private TextView posti_value;
	
	/**
	 * Pattern "0.00" with any '.' later replaced by ',', so a total of 12.5 is shown as "12,50 €".
	 */
	private DecimalFormat nf;
	/**
	 * Running total of the selected seats: increased in updateSeatWithPrice on booking, decreased
	 * in seatSelected on deselection.
	 */
	private float prezzo = 0;
	
	// Map
	private HashMap<String, Object> map = null;
	/**
	 * Sector names in image-slot order; the name at index j uses the drawables whose names end in
	 * j + 1, and the legend lists the names in this order.
	 */
	private ArrayList<String> setImgMap = null;
	/**
	 * Every seat built by the last prepareMap run, in the order the sectors and seats were
	 * received.
	 */
	private ArrayList<SeatMap> seats = null;
	/**
	 * Seats currently booked in this fragment, at most Constants.kMaxBookedSeats; read by both
	 * adjacency checks and stored in the state manager on confirm.
	 */
	private ArrayList<SeatMap> selected = null;
	
	/**
	 * Set only after a successful prepareMap; while the fragment instance survives (for example on
	 * the back stack) this makes onCreateView rebuild from the cached map rather than fetch again.
	 */
	private boolean loaded = false;
	
	/**
	 * Fills the header from the state manager, wires the seat-tap and confirm callbacks, then
	 * either starts the first load or restores the previous map and selection.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mappa, container, false);
        // Without setHasOptionsMenu the legend menu callback would not run; invalidating makes the
        // activity rebuild the menu for this screen.
        setHasOptionsMenu(true); 
        getActivity().invalidateOptionsMenu();
        ((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.INVISIBLE);
        
        // The map is laid out for portrait only, so the orientation is locked while this screen is
        // built.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Requires the application object to be a DataManager; any other application class makes
        // this cast throw.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        nf = new DecimalFormat("0.00");

        // SETUP FILM TITLE
        TextView titolo_label = (TextView) rootView.findViewById(R.id.titolo_label);
        // Each label keeps its layout text and gains a trailing colon; the view is inflated fresh
        // every time, so the colon is never doubled.
        titolo_label.setText(titolo_label.getText() + ":");
        
        // The current film map must hold "TitoloFilm"; a missing value would make toUpperCase
        // throw. The cinema and event lookups below have the same requirement.
        String film_name = stateManager.getCurFilm().get("TitoloFilm");
        TextView titolo_value = (TextView) rootView.findViewById(R.id.titolo_value);
        titolo_value.setText(film_name.toUpperCase());
        
        // CINEMA
        TextView cinema_label = (TextView) rootView.findViewById(R.id.cinema_label);
        cinema_label.setText(cinema_label.getText() + ":");
        
        String cinema_name = stateManager.getCurCinema().get("cinema");
        TextView cinema_value = (TextView) rootView.findViewById(R.id.cinema_value);
        cinema_value.setText(cinema_name.toUpperCase());
        
        // DATA
        TextView data_label = (TextView) rootView.findViewById(R.id.data_label);
        data_label.setText(data_label.getText() + ":");
        
        // Event date and start time joined with " - " into one line.
        String date = stateManager.getCurEvento().get("sDataSolare") + " - " + stateManager.getCurEvento().get("sOraInizio");
        TextView data_value = (TextView) rootView.findViewById(R.id.data_value);
        data_value.setText(date);
        
        // PREZZO
        TextView prezzo_label = (TextView) rootView.findViewById(R.id.prezzo_label);
        prezzo_label.setText(prezzo_label.getText() + ":");
        
        prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
        // First display shows "0,00 €"; after a view rebuild it shows the kept total.
        prezzo_value.setText(nf.format(prezzo).replace(".",",") + " €");
        
        // POSTI
        TextView posti_label = (TextView) rootView.findViewById(R.id.posti_label);
        posti_label.setText(posti_label.getText() + ":");
        
        // Filled later by updateListaPosti with the ids of the selected seats.
        posti_value = (TextView) rootView.findViewById(R.id.posti_value);
        
        mapView = (MapCustom) rootView.findViewById(R.id.mappa);
        // MapCustom reports each tapped seat here; all selection logic then runs in seatSelected.
        mapView.setCallback(new MapCustom.MapCustomCallback() {
			
			@Override
			public void onPostoSelected(SeatMap seat) {
				if(Constants.DEBUG) Log.d("SELEZIONATO", seat.getPosto().toString());
				seatSelected(seat);
			}
		});
        
        conferma = (Button) rootView.findViewById(R.id.conferma);
        conferma.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Total and selection are stored before navigating so the next fragment can read
				// them; if the mode matches none of the three strings, they are stored but no
				// fragment follows.
				stateManager.setCurPrezzo(prezzo);
				stateManager.setCurPosti(selected);
				
				if(stateManager.getAcquistaprenota().equals("prenota")){
				    PrenotaFragment fragment = new PrenotaFragment();
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
				else if(stateManager.getAcquistaprenota().equals("cinecard")){
				    CinecardFragment fragment = new CinecardFragment();
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
				else if(stateManager.getAcquistaprenota().equals("acquista")){
				    AcquistaFragment fragment = new AcquistaFragment();
					stateManager.getCurFragment().replaceFragment(fragment, true);
				}
			}
		});
        
        // QUI SARÀ DA CHIAMARE IL SERVIZIO E CARICARE TUTTI I DATI
        if(!loaded){
        	// First display: start from an empty selection and fetch the map.
        	selected = new ArrayList<SeatMap>();
        	refreshAction();
        }
        else {
        	// Restore path: prepareMap builds new SeatMap objects from the cached map, then
        	// reloadSelected passes the kept selection to the view so those seats show as booked
        	// again.
        	prepareMap(map);
        	mapView.reloadSelected(selected);
        	conferma.setEnabled(true);
        	updateListaPosti();
        }

        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView, when the host activity's support action bar is available; the
		// custom title layout replaces the standard title.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        
        if (actionBar != null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
			// Constants.ActionBarColor must be a color string that Color.parseColor accepts, or
			// this throws.
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			// A transparent drawable is set as the icon so only the up arrow and the custom title
			// show.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			
			// SETTO IL TITOLO DELLA SCHERMATA
			TextView titolo = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			titolo.setText(getString(R.string.SelezionaPosti));
        }
	}

	// REFRESH DATI DELLA PAGINA
    private void refreshAction(){
    	// Both callbacks move their work onto the UI thread, and they skip it if the fragment is
    	// no longer attached, since getActivity is then null.
    	APIGetMappaEvento mapCall = new APIGetMappaEvento(getActivity(), new APIGetMappaEvento.APIGetMappaEventoCallback() {
			
			@Override
			public void onAPIGetMappaEventoOk(final HashMap<String, Object> dict) {
				if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
	                public void run(){
	                	// The raw map is stored in the state manager before it is parsed here.
	                	stateManager.setCurMap(dict);
	                	prepareMap(dict);
	                }
				});
			}
			
			@Override
			public void onAPIGetMappaEventoError(String error) {
				if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
	                public void run(){
	                    loadError();
	                }
				});
			}
		});
    	
    	// Each mode is sent as its own code ("1", "2" or "3"); any other mode makes no request, so
    	// neither callback runs and the map stays empty.
    	if(stateManager.getAcquistaprenota().equals("prenota")){
    		mapCall.getFullData("1");
    	} 
        else if(stateManager.getAcquistaprenota().equals("cinecard")){
        	mapCall.getFullData("2");
        } 
        else if(stateManager.getAcquistaprenota().equals("acquista")){
        	mapCall.getFullData("3");
        }
    }
    
    // CREO LA MAPPA
    private void prepareMap(final HashMap<String, Object> map){
    	this.map = map;
    	
    	// Controllo la presenza dei settori
    	if(map.get("settori") != null && ((ArrayList<HashMap<String, Object>>) map.get("settori")).size() > 0 && map.get("values") != null){
        	// Grid size comes as strings; X is the highest column and Y the highest row. A
        	// non-numeric value throws NumberFormatException.
        	int mapX = Integer.parseInt((String) ((HashMap<String, Object>) map.get("values")).get("max_colonna"));
        	int mapY = Integer.parseInt((String) ((HashMap<String, Object>) map.get("values")).get("max_fila"));
			ArrayList<HashMap<String, Object>> settori = (ArrayList<HashMap<String, Object>>) map.get("settori");
			
			setImgMap = new ArrayList<String>();
			ArrayList<String> settori_id = new ArrayList<String>();
			// Starts at 1 and goes up once for each distinct NORMALE and VIP sector. So 2 means
			// one of the two is present and 3 means both.
			int counterSettori = 1;
			
			// Collects each sector name once, in first-appearance order; repeated sector entries
			// with the same name share one image slot.
			for (int i = 0; i < settori.size(); i++) {
				HashMap<String, Object> settore = settori.get(i);
				
				if(!settori_id.contains(((HashMap<String, String>) settore.get("attributes")).get("nome"))){
					settori_id.add(((HashMap<String, String>) settore.get("attributes")).get("nome"));
					
					if(((HashMap<String, String>) settore.get("attributes")).get("nome").equals("NORMALE")){
						++counterSettori;
					}
					
					if(((HashMap<String, String>) settore.get("attributes")).get("nome").equals("VIP")){
						++counterSettori;
					}
				}
			}
			
			// NORMALE and VIP take the first image slots, so their seat_free_N, seat_booking_N and
			// legend images stay fixed at 1 and 2 (1 for whichever is alone). The other sectors
			// follow in the order they first appear.
			if(counterSettori > 2){
				setImgMap.add("NORMALE");
				setImgMap.add("VIP");
			}
			else if(counterSettori == 2){
				setImgMap.add(settori_id.contains("NORMALE") ? "NORMALE" : "VIP");
			}
			
			// Adds the remaining names after the fixed ones. Example: sectors named GOLD, NORMALE,
			// VIP, GOLD give counterSettori 3 and slots [NORMALE, VIP, GOLD], so GOLD seats use
			// seat_free_3. With GOLD and VIP only, the slots are [VIP, GOLD]. With neither, every
			// name is added in order.
			for (int i = 0; i < settori_id.size(); i++) {
				if(counterSettori > 1 && (settori_id.get(i).equals("NORMALE") || settori_id.get(i).equals("VIP"))) continue;
				
				setImgMap.add(settori_id.get(i));
			}
			
			seats = new ArrayList<SeatMap>();
			Drawable seatImage = null;
			int imageCode = 0;
			
			// Second pass over the sectors: every seat gets a SeatMap with its sector's attributes
			// and price list.
			for (int i = 0; i < settori.size(); i++) {
				HashMap<String, Object> settore = settori.get(i);
				
				// Every sector name is in setImgMap, so imageCode always ends on the index of this
				// sector's slot.
				for (int j = 0; j < setImgMap.size(); j++) {
					if(setImgMap.get(j).equals(((HashMap<String, String>) settore.get("attributes")).get("nome"))){
						imageCode = j;
					}
				}
				
				ArrayList<HashMap<String, String>> prezzi = (ArrayList<HashMap<String, String>>) settore.get("prezzi");
				ArrayList<HashMap<String, String>> posti = (ArrayList<HashMap<String, String>>) settore.get("posti");
				
				// A status of "0" selects the free drawable; the other statuses select the
				// occupied variants.
				for (int j = 0; j < posti.size(); j++) {
					boolean isDx = false;
					boolean isSx = false;
					// Immagine del posto in base a tipologia, stato e settore (seat_free_x, x = indice del settore + 1)
					
					HashMap<String, String> posto = posti.get(j);
					
					// Disabled and companion seats use fixed drawables whatever their sector.
					if((posti.get(j)).get("tipologia").equals("DISABILE")){
						if((posti.get(j)).get("status").equals("0")){
							seatImage = getResources().getDrawable(R.drawable.seat_h_free);
						}
						else {
							seatImage = getResources().getDrawable(R.drawable.seat_h_occupied);
						}
					}
					else if((posti.get(j)).get("tipologia").equals("ACCOMPAGNATORE")){
						if((posti.get(j)).get("status").equals("0")){
							seatImage = getResources().getDrawable(R.drawable.seat_a_free);
						}
						else {
							seatImage = getResources().getDrawable(R.drawable.seat_h_occupied);
						}
					}
					else if((posti.get(j)).get("tipologia").equals("RISERVATO") || (posti.get(j)).get("tipologia").equals("NON VENDIBILE")){
						if((posti.get(j)).get("status").equals("0")){
							seatImage = getResources().getDrawable(R.drawable.seat_disabled_free);
						}
						else {
							seatImage = getResources().getDrawable(R.drawable.seat_disabled_occupied);
						}
					}
					else if(posti.get(j).get("tipologia").contains("LOVE_SEAT")){
						if((posti.get(j)).get("status").equals("0") && (posti.get(j)).get("tipologia").equals("LOVE_SEAT L")){
							seatImage = getResources().getDrawable(R.drawable.seat_love_sx_free);
							isSx = true;
						}
						else if((posti.get(j)).get("status").equals("0") && (posti.get(j)).get("tipologia").equals("LOVE_SEAT R")){
							seatImage = getResources().getDrawable(R.drawable.seat_love_dx_free);
							isDx = true;
						}
						else {
							if((posti.get(j)).get("status").equals("1") && (posti.get(j)).get("tipologia").equals("LOVE_SEAT L")){
								seatImage = getResources().getDrawable(R.drawable.seat_love_sx_occupied);
								isSx = true;
							}
							else if((posti.get(j)).get("status").equals("1") && (posti.get(j)).get("tipologia").equals("LOVE_SEAT R")){
								seatImage = getResources().getDrawable(R.drawable.seat_love_dx_occupied);
								isDx = true;
							}
						}
					}
					else {
						// Every other type takes the sector's drawable by name: slot index 2 and
						// status "0" give "seat_free_3".
						String identifier;
						
						if((posti.get(j)).get("status").equals("0")){
							identifier = "seat_free_" + (imageCode + 1);
						}
						else {
							identifier = "seat_occupied_" + (imageCode + 1);
						}
						
						// getIdentifier returns 0 when no drawable has that name, and
						// getDrawable(0) throws, so each slot index needs seat_free_N and
						// seat_occupied_N drawables.
						int id = getResources().getIdentifier(identifier, "drawable", getActivity().getPackageName());
						seatImage = getResources().getDrawable(id);
					}
					
					SeatMap mapObj = new SeatMap();
					mapObj.setPosto(posto);
					mapObj.setStatus(posto.get("status"));
					mapObj.setSettore((HashMap<String, Object>) settore.get("attributes"));
					mapObj.setPrezzo(prezzi);
					mapObj.setIsDx(isDx);
					mapObj.setIsSx(isSx);
					mapObj.setImage(seatImage);
					
					this.seats.add(mapObj);
				}
			}
			
			// Carico la mappa con i parametri definiti
			mapView.setMappa(seats, mapX, mapY);
			// The legend is built only now, because it reads the final setImgMap order.
			setLegenda();
			
			loaded = true;
    	}
    	else {
    		// Se non trovo informazioni sulla mappa la slot non è disponibile
    		loadError();
    	}
    }
    
    // OPERAZIONI IN SEGUITO AL CLICK DI UN POSTO
    private void seatSelected(final SeatMap seat){
    	if(!seat.isBooking){
    		// Controllo il numero di selezioni che posso fare, se ho raggiunto il massimo esco
    		if(selected.size() == Constants.kMaxBookedSeats) return;
    		
    		final ArrayList<HashMap<String, String>> prezzi = seat.getPrezzo();
    		
    		// Controllo le pricing della slot per ogni tipo di biglietto
    		if(prezzi.size() == 0 && !stateManager.getAcquistaprenota().equals("cinecard")){
    			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
 	           builder2.setMessage(getString(R.string.NoPriceTicket))
 	        	     .setCancelable(false)
 	        	     .setTitle(getString(R.string.Attenzione))
 	        	     .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
 	        	           public void onClick(DialogInterface dialog, int id) {
 	        	                dialog.cancel();
 	        	           }
 	        	     });
 	           AlertDialog alert11 = builder2.create();
 	           alert11.show();
    			
    			return;
    		}

    		if(selected.size() < Constants.kMaxBookedSeats){
    			// In cinecard mode, any sector whose name contains "VIP" is refused.
    			if(((String) seat.getSettore().get("nome")).contains("VIP") && stateManager.getAcquistaprenota().equals("cinecard")){
        			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
     	           builder2.setMessage(getString(R.string.NoCinecardVip))
     	        	     .setCancelable(false)
     	        	     .setTitle(getString(R.string.Attenzione))
     	        	     .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
     	        	           public void onClick(DialogInterface dialog, int id) {
     	        	        		dialog.cancel();
     	        	           }
     	        	     });
     	           AlertDialog alert11 = builder2.create();
     	           alert11.show();
        			
        			return;
    			}
    			
    			// Disabled and companion seats show a warning first; only the Prosegui button goes
    			// on to the adjacency check and tariff choice, while Cancel leaves the seat as it
    			// was.
    			if(seat.getPosto().get("tipologia").equals("DISABILE")){
    				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
    	           builder2.setMessage(getString(R.string.DisabileWarning))
    	        	     .setCancelable(false)
    	        	     .setTitle(getString(R.string.Attenzione))
    	        	     .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
    	        	           public void onClick(DialogInterface dialog, int id) {
    	        	        		dialog.cancel();
    	        	           }
    	        	     })
    	        	     .setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
    	        				public void onClick(DialogInterface dialog, int whichButton) {
    	        					dialog.cancel();

    	        					if(checkSeatPosition(seat)){
    	        						// Seleziono la tariffa
    	        						selectPriceFromSeat(seat);
    	        					}
    	        					else {
    	               				   postiAdiacentiError();
    	               			    }
    	        				}
    	        	     });
    	           AlertDialog alert11 = builder2.create();
    	           alert11.show();
    	           
    	           return;
    			}
    			else if(seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
    				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
    	           builder2.setMessage(getString(R.string.AccompagnatoreWarning))
    	        	     .setCancelable(false)
    	        	     .setTitle(getString(R.string.Attenzione))
    	        	     .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
    	        	           public void onClick(DialogInterface dialog, int id) {
    	        	        		dialog.cancel();
    	        	           }
    	        	     })
    	        	     .setNeutralButton(getString(R.string.Prosegui), new DialogInterface.OnClickListener() {
    	        				public void onClick(DialogInterface dialog, int whichButton) {
    	        					dialog.cancel();
    	        					
    	        					if(checkSeatPosition(seat)){
    	        						// Seleziono la tariffa
    	        						selectPriceFromSeat(seat);
    	        					}
    	        					else {
    	               				   postiAdiacentiError();
    	               			    }
    	        				}
    	        	     });
    	           AlertDialog alert11 = builder2.create();
    	           alert11.show();
    	           
    	           return;
    			}
    			else if(seat.getPosto().get("tipologia").equals("RISERVATO") || seat.getPosto().get("tipologia").equals("NON VENDIBILE")){
    				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
    	           builder2.setMessage(getString(R.string.PostoRiservato))
    	        	     .setCancelable(false)
    	        	     .setTitle(getString(R.string.Attenzione))
    	        	     .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
    	        	           public void onClick(DialogInterface dialog, int id) {
    	        	        		dialog.cancel();
    	        	           }
    	        	     });
    	           AlertDialog alert11 = builder2.create();
    	           alert11.show();
    	           
    	           return;
    			}
    			else {
    				// Posti di altro tipo
    				if(!checkSeatPosition(seat)){
                       postiAdiacentiError();
                    }
                    else {
                    	selectPriceFromSeat(seat);
                    }
    			}
    		}
    	}
    	else {
    		// Deseleziono il posto
    		Drawable image = null;
    		
    		// With an empty selection nothing is released; the code below only disables confirm.
    		if(selected.size() > 0){
        		// Controllo di deselezione
        		if(!canCancelPosition(seat)){
        			postiAdiacentiError();
        			return;
        		}
        		else {
        			// SELEZIONE DELL'IMMAGINE
        			String identifier;
        			int imageCode = 0;
        			String setName = (String) seat.getSettore().get("nome");
        			
        			// Same slot lookup as in prepareMap; a sector not found falls back to slot 0,
        			// which uses the drawables named with 1.
        			for (int j = 0; j < setImgMap.size(); j++) {
        				if(setImgMap.get(j).equals(setName)){
        					imageCode = j;
        					break;
        				}
        			}

        			// Restores the free drawable that prepareMap would give this seat type.
        			if(seat.getPosto().get("tipologia").equals("DISABILE")){
        				image = getResources().getDrawable(R.drawable.seat_h_free);
        			}
        			else if(seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
        				image = getResources().getDrawable(R.drawable.seat_a_free);
        			}
        			else if(seat.getPosto().get("tipologia").contains("LOVE_SEAT")){
        				if(seat.getPosto().get("tipologia").equals("LOVE_SEAT R")){
        					image = getResources().getDrawable(R.drawable.seat_love_dx_free);
        				}
        				else if(seat.getPosto().get("tipologia").equals("LOVE_SEAT L")){
        					image = getResources().getDrawable(R.drawable.seat_love_sx_free);
        				}
        			}
        			else {
        				identifier = "seat_free_" + (imageCode + 1);
        				
    					int id = getResources().getIdentifier(identifier, "drawable", getActivity().getPackageName());
    					image = getResources().getDrawable(id);
        			}
        			
        			// Only seats whose sector has prices subtract from the total; in cinecard mode
        			// the seat price is 0 anyway.
        			if(seat.getPrezzo().size() > 0){
						prezzo -= seat.price;
						prezzo_value.setText(nf.format(prezzo).replace(".",",") + " €");
					}
        			
        			// The seat is matched by idposto, not by reference, because a rebuilt map
        			// creates new SeatMap objects for seats still in the list.
        			for (int i = 0; i < selected.size(); i++) {
        				SeatMap mySeat = selected.get(i);
        				
        				if(seat.getPosto().get("idposto").equals(mySeat.getPosto().get("idposto"))){
        					selected.remove(i);
        					// Passing isBooking false with price 0 and ticket id "0" resets the
        					// seat in MapCustom without adding it back to selected or to the
        					// total.
        					updateSeatWithPrice(seat, image, 0, false, "0");
        					updateListaPosti();
        					break;
        				}
        			}
        		}
    		}
    		
    		// Confirm stays enabled only while at least one seat is selected.
    		if(selected.size() <= 0){
				conferma.setEnabled(false);
			}
    	}
    }
    
    /**
     * Books the seat with a tariff chosen from its sector's prices. Cinecard mode books at 0 with
     * ticket id "0", a single tariff is applied at once, and several tariffs open a choice dialog.
     */
    private void selectPriceFromSeat(final SeatMap seat){
    	final ArrayList<HashMap<String, String>> prezzi = seat.getPrezzo();
    	
    	if((prezzi == null || prezzi.size() == 0) && !stateManager.getAcquistaprenota().equals("cinecard")){
    		AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
	           builder2.setMessage(getString(R.string.NoPriceTicket))
	        	     .setCancelable(false)
	        	     .setTitle(getString(R.string.Attenzione))
	        	     .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	                dialog.cancel();
	        	           }
	        	     });
	           AlertDialog alert11 = builder2.create();
	           alert11.show();
		}
    	else {
    		if(stateManager.getAcquistaprenota().equals("cinecard")){
				updateSeatWithPrice(seat, null, 0, true, "0");
				updateListaPosti();
			}
			else {
				// The seat price is tariff plus supplement: "7.50" and "1.00" give 8.5. Both
				// values must parse with a '.' decimal point.
				if(prezzi.size() == 1 && !stateManager.getAcquistaprenota().equals("cinecard")){
					HashMap<String, String> pricing = prezzi.get(0);
					
					// Seleziono il posto
					updateSeatWithPrice(seat, null, 
							Float.parseFloat(pricing.get("prezzo")) + Float.parseFloat(pricing .get("supplemento")),
							true,
							pricing.get("idbiglietto"));
					updateListaPosti();
				}
				else {
					// The dialog shows each tariff's "biglietto" label in price-list order.
					final String[] items = new String [prezzi.size()];
					for (int j = 0; j < prezzi.size(); j++) {
						items[j] = prezzi.get(j).get("biglietto");
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.ScegliTariffa));
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The chosen label is matched back to its tariff; if two tariffs share
							// a label, the first one is used.
							for (int i = 0; i < prezzi.size(); i++) {
								HashMap<String, String> pricing = prezzi.get(i);
					        	
					        	if((pricing.get("biglietto")).equals(items[item])){
					        		// Seleziono il posto
					        		updateSeatWithPrice(seat, null, 
					        				Float.parseFloat(pricing.get("prezzo")) +
					        				Float.parseFloat(pricing.get("supplemento")),
					        				true,
					        				pricing.get("idbiglietto"));
					        		updateListaPosti();
					        		
					        		// Associo il prezzo al posto
					        		seat.setTariffa(pricing);
					        		
					        		break;
					        	}
							}
					    }
					});
					
					// Cancelling the dialog leaves the seat unbooked and the total unchanged.
					builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
		        			
		                }
		            });
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
    }
    
    // AGGIORNO L'IMMAGINE DEL POSTO
    private void updateSeatWithPrice(SeatMap seat, Drawable image, float prezzo, boolean isBooking, String idbiglietto){
    	// Determino l'immagine del posto
    	if(image == null){
    		String identifier;
			int imageCode = 0;
			String setName = (String) seat.getSettore().get("nome");
			
			for (int j = 0; j < setImgMap.size(); j++) {
				if(setImgMap.get(j).equals(setName)){
					imageCode = j;
					break;
				}
			}
			
			if(seat.getPosto().get("tipologia").contains("LOVE_SEAT")){
				if(seat.getPosto().get("tipologia").equals("LOVE_SEAT R")){
					image = getResources().getDrawable(R.drawable.seat_love_dx_booking);
				}
				else if(seat.getPosto().get("tipologia").equals("LOVE_SEAT L")){
					image = getResources().getDrawable(R.drawable.seat_love_sx_booking);
				}
			}
			else {
				// Example: a seat in slot index 1 gets "seat_booking_2"; the drawable must exist,
				// as in prepareMap.
				identifier = "seat_booking_" + (imageCode + 1);
				
				int id = getResources().getIdentifier(identifier, "drawable", getActivity().getPackageName());
				image = getResources().getDrawable(id);
			}
    	}
    	
    	// The parameter prezzo hides the field, so the seat gets the tariff price while
    	// this.prezzo below is the running total.
    	seat.price = prezzo;
		seat.isBooking = isBooking;
		seat.setImage(image);
		seat.idbiglietto = idbiglietto;
		
		// Only bookings add to selected and to the total; a deselection removes the seat in
		// seatSelected before calling here.
		if(isBooking){
			selected.add(seat);
			this.prezzo += seat.price;
	    	
	    	prezzo_value.setText(nf.format(this.prezzo).replace(".",",") + " €");
	    	
	    	conferma.setEnabled(true);
		}
		
		// Carico l'immagine sul posto
		mapView.updateSeatImage(seat, image, prezzo, isBooking, idbiglietto);
    }
    
    // CANCELLAZIONE DEL POSTO
    private boolean canCancelPosition(SeatMap seat){
    	int i;
    	ArrayList<HashMap<String, Object>> settori;
    	ArrayList<HashMap<String, String>> posti;
    	
    	// selectedFromMap holds the selected and occupied seats in walk order; allFromMap holds
    	// every seat.
    	ArrayList<HashMap<String, String>> selectedFromMap = new ArrayList<HashMap<String,String>>();
    	ArrayList<HashMap<String, String>> allFromMap = new ArrayList<HashMap<String, String>>();
    	
    	// The X bounds are the first and last selected seat's index in selectedFromMap; the NS
    	// bounds are their index in allFromMap. 999 and 0 are the starting values before any
    	// match.
    	int selectedFromMapPositionXmax = 0; // Max
    	int selectedFromMapPositionXmin = 999; // Min
    	int selectedFromMapPositionXmaxNS = 0; // Posti Selezionabili
    	int selectedFromMapPositionXminNS = 999; // Posti Selezionabili
    	
    	HashMap<String, String> firstPosto;
    	HashMap<String, String> lastPosto;
    	
    	if(selected.size() > 1){
        	settori = (ArrayList<HashMap<String, Object>>) map.get("settori");
    		
            for (i = 0; i < settori.size(); i++) {
            	int k;
            	HashMap<String, Object> settore = settori.get(i);
            	posti = (ArrayList<HashMap<String, String>>) settore.get("posti");

        		// Cerco gli id dei posti selezionati
    			for (k = 0; k < posti.size(); k++) {
    				HashMap<String, String> posto = posti.get(k);
    				boolean isSelected = false;
    				
    				// Cerco se c'è un posto selezionato con questo id
    				for (int j = 0; j < selected.size(); j++) {
    					SeatMap sel = selected.get(j);
    					
    					if(posto.get("idposto").equals(sel.getPosto().get("idposto"))){
    						selectedFromMap.add(posto);
    						
    						if(selectedFromMap.size() - 1 > selectedFromMapPositionXmax) {
    							selectedFromMapPositionXmax = selectedFromMap.size() - 1;
    						}
    						if(selectedFromMap.size() - 1 < selectedFromMapPositionXmin) {
    							selectedFromMapPositionXmin = selectedFromMap.size() - 1;
    						}
    						
    						isSelected = true;
    					}
    				}
    				
    				if(!isSelected && posto.get("status").equals("1")){
    					selectedFromMap.add(posto);
    				}
    				else if(isSelected){
    					// Non considero i posti selezionati
    					if(allFromMap.size() > selectedFromMapPositionXmaxNS) {
    						selectedFromMapPositionXmaxNS = allFromMap.size();
    					}
    					if(allFromMap.size() < selectedFromMapPositionXminNS) {
    						selectedFromMapPositionXminNS = allFromMap.size();
    					}
    				}
    				
					allFromMap.add(posto);
    			}
            }

            firstPosto = selectedFromMap.get(selectedFromMapPositionXmin);
            lastPosto = selectedFromMap.get(selectedFromMapPositionXmax);
            
            if(seat.getPosto().get("idposto").equals(firstPosto.get("idposto")) || seat.getPosto().get("idposto").equals(lastPosto.get("idposto"))){
            	int selectedToCancel = -1;
            	int minPosition;
            	int maxPosition;
            	
            	// The window spans the selected run plus one seat on each side, clamped to the
            	// ends of the list.
            	if(selectedFromMapPositionXminNS == 0){
            		minPosition = 0;
            	}
            	else {
            		minPosition = selectedFromMapPositionXminNS - 1;
            	}
            	
            	if(selectedFromMapPositionXmaxNS == allFromMap.size() - 1){
            		maxPosition = selectedFromMapPositionXmaxNS;
            	}
            	else {
            		maxPosition = selectedFromMapPositionXmaxNS + 1;
            	}
            	
            	for (i = 0; i < allFromMap.size(); i++) {
            		if(allFromMap.get(i).get("idposto").equals(seat.getPosto().get("idposto"))){
            			selectedToCancel = i;
            		}
            	}
            	
            	// If nothing in the window has status "1", releasing an end seat cannot strand a
            	// gap next to an occupied seat.
            	boolean haveEmpty = true;
            	for (int j = minPosition; j <= maxPosition; j++) {
            		HashMap<String, String> current = allFromMap.get(j);
            		
            		if(current.get("status").equals("1")){
            			haveEmpty = false;
            			break;
            		}
            	}
            	
            	// Tanti liberi e un solo selezionato
            	if(haveEmpty) return true;
            	
            	// Example: seats A B C D E with only D occupied and B, C selected. Releasing B
            	// reaches j = 3, where D is occupied and not next to B, so it returns true.
            	// Releasing C finds D right after C, never returns early and gets false, because B
            	// would be left beside a one-seat gap.
            	for (int j = minPosition; j <= maxPosition; j++) {
            		HashMap<String, String> current = allFromMap.get(j);
            		
            		if(j > 0){
            			HashMap<String, String> previous = allFromMap.get(j - 1);
            			
            			// Controllo il precedente
            			if(previous.get("status").equals("1") && !previous.get("idposto").equals(seat.getPosto().get("idposto"))){ // Occupato
            				if(j > selectedToCancel){
            					return true;
            				}
            			}
            		}
            		
            		if(j < allFromMap.size() - 1){
            			HashMap<String, String> next = allFromMap.get(j + 1);
            			
            			// Controllo il successivo
            			if(next.get("status").equals("1") && !next.get("idposto").equals(seat.getPosto().get("idposto"))){ // Occupato
            				if(j < selectedToCancel){
            					return true;
            				}
            			}
            		}
            		
            		if(current.get("status").equals("1") && !current.get("idposto").equals(seat.getPosto().get("idposto"))){
            			if(j == selectedToCancel - 1 || j == selectedToCancel + 1){
            				// Va bene
            			}
            			else {
            				return true;
            			}
            		}
            	}
            	
            	return false;
            }
            else {
            	return false;
            }
    	}
		
		return true;
    }
    
    // CONTROLLO SE IL POSTO SELEZIONATO ECCETTO I DISABILI E GLI ACCOMPAGNATORI NON PREVEDA LA SELEZIONE DI POSTI SINGOLI TRA TANTI MARGINALIZZATI
    private boolean checkSeatPosition(SeatMap seat){
    	int i, j;
    	int currentCurPos = -1;
    	
    	ArrayList<HashMap<String, Object>> settori;
    	ArrayList<HashMap<String, String>> occupati = new ArrayList<HashMap<String,String>>();
    	ArrayList<HashMap<String, String>> tutti = new ArrayList<HashMap<String, String>>();
    	
    	settori = (ArrayList<HashMap<String, Object>>) map.get("settori");
    	
    	// Only seats with status "0" are listed, so occupied seats are skipped and a seat across
    	// one still counts as adjacent; an occupied tapped seat leaves currentCurPos at -1 and is
    	// refused.
    	if(selected.size() > 0){
    		if(settori != null && settori.size() > 0){
    			for (i = 0; i < settori.size(); i++) {
    				HashMap<String, Object> settore = settori.get(i);
    				if(settore == null || settore.get("posti") == null) continue;
    				
    				for (j = 0; j < ((ArrayList<HashMap<String, String>>) settore.get("posti")).size(); j++) {
    					HashMap<String, String> posto = ((ArrayList<HashMap<String, String>>) settore.get("posti")).get(j);
    					
    					if(posto.get("status").equals("0")){
    						if(posto.get("idposto").equals(seat.getPosto().get("idposto"))){
        						currentCurPos = tutti.size();
        					}
    						
    						tutti.add(posto);
    					}
    				}
    			}
    		}
    		
    		if(currentCurPos >= 0){
    			int mainMinPosition = 9999;
    			int mainMaxPosition = 0;
    			
    			for (i = 0; i < tutti.size(); i++) {
    				HashMap<String, String> p = tutti.get(i);
    				
    				for (j = 0; j < selected.size(); j++) {
    					SeatMap sel = selected.get(j);
    					
    					if(sel.getPosto().get("idposto").equals(p.get("idposto"))){
    						if(i < mainMinPosition){
    							mainMinPosition = i;
    						}
    						
    						if(i > mainMaxPosition){
    							mainMaxPosition = i;
    						}
    					}
    				}
    			}
    			
    			// Example: free seats A B C D with B selected give min = max = 1, so tapping A (0)
    			// or C (2) passes and D (3) fails.
    			if(mainMinPosition - 1 == currentCurPos || mainMaxPosition + 1 == currentCurPos){
    				return true;
    			}
    		}
    	}
    	else {
    		// When nothing is selected, disabled and companion seats skip the row rule.
    		if(seat.getPosto().get("tipologia").equals("DISABILE") || seat.getPosto().get("tipologia").equals("ACCOMPAGNATORE")){
        		return true;
        	}
        	
            for (i = 0; i < settori.size(); i++) {
        		HashMap<String, Object> settore = settori.get(i);
        		if(settore == null || settore.get("posti") == null) continue;
        		
        		for (j = 0; j < ((ArrayList<HashMap<String, String>>) settore.get("posti")).size(); j++) {
        			HashMap<String, String> posto = ((ArrayList<HashMap<String, String>>) settore.get("posti")).get(j);
        			
        			// Collects every seat in the same "fila" across all sectors, in walk order,
        			// with the tapped seat's index and the occupied ones.
        			if(posto.get("fila").equals(seat.getPosto().get("fila"))){
        				if(posto.get("idposto").equals(seat.getPosto().get("idposto"))){
        					// Cerco la posizione del posto nel riordino
        					currentCurPos = tutti.size();
        				}
        				
        				if(posto.get("status").equals("1")){
        					occupati.add(posto);
        				}
        				
        				tutti.add(posto);
        			}
        		}
        	}
            
            // A row with no occupied seat accepts any first seat.
            if(occupati.size() <= 0){
            	return true;
            }
            
            // Controllo il precedente
            HashMap<String, String> previous = null;
            if(currentCurPos - 1 >= 0){
            	previous = tutti.get(currentCurPos - 1);
            }
            
            // Controllo il successivo
            HashMap<String, String> next = null;
            if(currentCurPos + 1 <= tutti.size() - 1){
            	next = tutti.get(currentCurPos + 1);
            }
            
            // Example: a row X A B C with only X occupied accepts A, whose previous seat is
            // occupied, but refuses B and C.
            if(previous != null){
            	if(previous.get("status").equals("1")){
            		return true;
            	}
            }
            
            if(next != null){
            	if(next.get("status").equals("1")){
            		return true;
            	}
            }
    	}
    	
		return false;
    }

    // AGGIORNO LA LISTA DEI POSTI
    private void updateListaPosti(){
    	String postiToPrint = "";
    	
    	for (int i = 0; i < selected.size(); i++) {
    		SeatMap seat = selected.get(i);
    		postiToPrint += seat.getPosto().get("idposto");
    		
    		if(i < selected.size() - 1){
    			postiToPrint += " - ";
    		}
		}
    	
    	posti_value.setText(postiToPrint);
    }
    
    // ALERT PER POSTI NON ADIACENTI
    private void postiAdiacentiError(){
    	AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
         builder2.setMessage(getString(R.string.PostiAdiacenti))
      	     .setCancelable(false)
      	     .setTitle(getString(R.string.Attenzione))
      	     .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
      	           public void onClick(DialogInterface dialog, int id) {
      	           	  dialog.cancel();
      	           }
      	     });
         AlertDialog alert11 = builder2.create();
         alert11.show();
    }
    
    // ERRORE SULLA CHIAMATA 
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
		AlertDialog alert = builder.create();
        alert.show();
	}
    
    // CREO LA LEGENDA
    private void setLegenda(){
    	// Items 0 and 4 are text headers; items 1 to 3 show the free, selected and occupied
    	// symbols.
    	quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(new ActionItem(0, getString(R.string.LegendaPosti).toUpperCase(),null));
		quickAction.addActionItem(new ActionItem(1, getString(R.string.PostoLibero).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_freeseat)));
		quickAction.addActionItem(new ActionItem(2, getString(R.string.PostoSelezionato).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_selseat)));
		quickAction.addActionItem(new ActionItem(3, getString(R.string.PostoOccupato).toUpperCase(), getResources().getDrawable(R.drawable.mapleg_occuseat)));
		quickAction.addActionItem(new ActionItem(4, getString(R.string.LegendaSettori).toUpperCase(),null));
		
		// One item per image slot, with ids from 5 up and drawable seat_legend_(i + 1): slot
		// [NORMALE, VIP, GOLD] gives GOLD the id 7 and seat_legend_3, matching the seat drawables.
		for (int i = 0; i < setImgMap.size(); i++) {
			Drawable img;
			String identifier;
			
			identifier = "seat_legend_" + (i + 1);
			int id = getResources().getIdentifier(identifier, "drawable", getActivity().getPackageName());
			
			img = getResources().getDrawable(id);
			
			quickAction.addActionItem(new ActionItem((i + 5), setImgMap.get(i), img));
		}
    }

    // MENU CON IL PULSANTE DELLA LEGENDA
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    	// Inflates the legend menu, then defers the rest so the action item's view exists before
    	// it is looked up as the popup anchor.
    	inflater.inflate(R.menu.menu_legenda, menu);
    	
    	// Created on the UI thread, the Handler posts to the main looper, so the runnable runs
    	// after the current menu pass.
    	new Handler().post(new Runnable() {
            public void run() {
            	final View btn = getActivity().findViewById(R.id.action_maplegenda);

                // The legend entry is expected to be the first item of menu_legenda; its icon is
                // recolored through the state manager.
                MenuItem showDA = menu.getItem(0);
                Drawable icon = getResources().getDrawable(R.drawable.icon_info);
                showDA.setIcon(stateManager.setActionBarDrawableColor(getActivity(), icon));
                showDA.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
    					
    					@Override
    					public boolean onMenuItemClick(MenuItem item) {
    						if(quickAction != null){
    							quickAction.show(btn);
    						}
    					
    						// Returning false does not consume the click, so the normal menu item
    						// handling still runs after the popup is shown.
    						return false;
    					}
    		    });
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Nothing is saved to the Bundle; the selection and total last only as long as this fragment
	 * instance does.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
}
