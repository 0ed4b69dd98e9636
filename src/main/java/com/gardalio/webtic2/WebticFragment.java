/*
 * Shows the logged-in user's account page. onCreateView wires a logout icon, an account-deletion
 * icon, an edit button and an orders button, then refreshAction fetches registration data through
 * APIGetDatiIscrizione and fills the profile fields on the UI thread. The fetched map is kept in
 * user and passed to RegistratiFragment when editing. All navigation goes through the container
 * fragment that onCreateView registers in the shared state manager. Logout, a successful account
 * disable and giving up after a load error each clear the logged-in flag and swap in a
 * LoginFragment flagged fromWebtic.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIDisableLogin;
import com.gardalio.helper.api.APIGetDatiIscrizione;

import java.util.HashMap;

public class WebticFragment extends Fragment {
	
	private View rootView;
	private MyStateManager stateManager;

	private TextView welcome;
	private Button modifica, ordini;
	private boolean loaded = false;
	/**
	 * Stays null until the registration fetch succeeds, so the edit button sends whatever is here
	 * at the moment it is tapped.
	 */
	private HashMap<String, String> user = null;
	private ActionBar actionBar;
	private ImageView logout, trash;
	private TextView title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_webtic, container, false);
		
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		stateManager = ((DataManager) (getActivity().getApplicationContext()))
				.getStateManager();
		// The cast requires a BaseContainerFragment parent; every button handler below navigates
		// through this registered container.
		stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		
		logout = ((ImageView)rootView.findViewById(R.id.logout));
		Drawable d = getResources().getDrawable(R.drawable.logout);
		logout.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), d));
		logout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				logout();
			}
		});	
		
		// The trash icon asks for confirmation first, and only "Si" goes on to doCancellaAccount.
		trash = ((ImageView)rootView.findViewById(R.id.trash));
		Drawable dtrash = getResources().getDrawable(R.drawable.icon_trash);
		trash.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), dtrash));
		trash.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder wbdialog = new AlertDialog.Builder(getActivity());
				wbdialog.setMessage(getString(R.string.CancAccountMsg))
				  .setCancelable(false)
				  .setTitle(getString(R.string.Conferma))
				  .setNegativeButton(getString(R.string.Si),
				    new DialogInterface.OnClickListener() {
				     public void onClick(final DialogInterface dialog, final int id) {
				      dialog.cancel();
				      doCancellaAccount();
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
		});	
		
		welcome = ((TextView)rootView.findViewById(R.id.welcome));
		
		// Opens RegistratiFragment in edit mode with the fetched user map. This passes true to
		// replaceFragment, while the login transitions pass false.
		modifica = ((Button)rootView.findViewById(R.id.modifica));
		modifica.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RegistratiFragment registratiFragment = new RegistratiFragment();
				Bundle args = new Bundle();
				args.putBoolean("modifica", true);
				args.putSerializable("user", user);
				registratiFragment.setArguments(args);
				stateManager.getCurFragment().replaceFragment(registratiFragment, true);
			}
		});
		
		// The orders button, whose view id is consulta, opens StoricoOrdiniFragment through the
		// same container.
		ordini = ((Button)rootView.findViewById(R.id.consulta));
		ordini.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				StoricoOrdiniFragment storicoFragment = new StoricoOrdiniFragment();
				stateManager.getCurFragment().replaceFragment(storicoFragment, true);
			}
		});
		
		// Starts the fetch only; the profile fields stay as inflated until the callback fills
		// them.
		refreshAction();
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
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
	 * Each callback posts its work to the UI thread and drops the result if the fragment is no
	 * longer attached to an activity. loadError's Retry button calls this method again.
	 */
	private void refreshAction(){
		new APIGetDatiIscrizione(getActivity(), new APIGetDatiIscrizione.APIGetDatiIscrizioneCallback(){
			@Override
			public void onAPIGetDatiIscrizioneOk(final HashMap<String, String> datiIscrizione) {
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// The map is stored before any field checks, so the edit screen gets
							// it even when the name fields are missing.
							user = datiIscrizione;
							if(datiIscrizione!=null && datiIscrizione.containsKey("nome") && datiIscrizione.containsKey("cognome")
									&& datiIscrizione.get("nome")!=null && datiIscrizione.get("cognome")!=null){
								// The welcome text is set only when both nome and cognome are
								// present and non-null, and the full name is rendered in bold
								// through Html.fromHtml.
								welcome.setText(Html.fromHtml(getString(R.string.Benvenuto)+" <b>"+datiIscrizione.get("nome")+" "+datiIscrizione.get("cognome")+"</b>"));
							}
							((TextView)rootView.findViewById(R.id.email)).setText(stateManager.getUsername());
							
							// A missing sex or birth date leaves its field untouched.
							if(datiIscrizione.get("sesso") != null) ((TextView)rootView.findViewById(R.id.sesso)).setText(datiIscrizione.get("sesso").equals("M") ? getString(R.string.Maschio) : getString(R.string.Femmina));
							TextView d = ((TextView)rootView.findViewById(R.id.datanascita));
							// Birth date comes as yyyyMMdd, shown as dd/MM/yyyy
							if(datiIscrizione.get("datanascita") != null && datiIscrizione.get("datanascita").length() == 8){
								// For example, "19850312" becomes "12" + "/" + "03" + "/" +
								// "1985", which reads "12/03/1985".
								String tmp = datiIscrizione.get("datanascita").substring(6, 8)+"/"+datiIscrizione.get("datanascita").substring(4, 6)+"/"+datiIscrizione.get("datanascita").substring(0, 4);
								d.setText(tmp);
							}
							((TextView)rootView.findViewById(R.id.citta)).setText(datiIscrizione.get("citta"));
							((TextView)rootView.findViewById(R.id.cap)).setText(datiIscrizione.get("cap"));
							// Codes are mapped to display names through parallel arrays. If the
							// province code matches provinceValues at index i, the name comes from
							// province at index i, and with no match the field keeps its current
							// text.
							TextView p = ((TextView)rootView.findViewById(R.id.provincia));
							TextView n = ((TextView)rootView.findViewById(R.id.nazione));
							String[] provincesnames = getActivity().getResources().getStringArray(R.array.province);
							String[] provincescodes = getActivity().getResources().getStringArray(R.array.provinceValues);
							for(int i = 0; i < provincescodes.length; i++){
								if(provincescodes[i].equals(datiIscrizione.get("provincia"))){
									p.setText(provincesnames[i]);
									break;
								}
							}
							// The same arrays variables are reused to map the nation code through
							// nazioniValues to the name at the same index in nazioni.
							provincesnames = getActivity().getResources().getStringArray(R.array.nazioni);
							provincescodes = getActivity().getResources().getStringArray(R.array.nazioniValues);
							for(int i = 0; i < provincescodes.length; i++){
								if(provincescodes[i].equals(datiIscrizione.get("nazione"))){
									n.setText(provincesnames[i]);
									break;
								}
							}
						}
					});
				}
			}

			@Override
			public void onAPIGetDatiIscrizioneError(String error) {
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loadError();
						}
					});
				}
			}
		}).getFullData();
	}
	
	/**
	 * Sends the stored username and password to APIDisableLogin. On success, a confirmation dialog
	 * leads to the login screen. On error, only an error dialog is shown and the user stays logged
	 * in.
	 */
	private void doCancellaAccount(){
		new APIDisableLogin(getActivity(), new APIDisableLogin.APIDisableLoginCallback(){

			@Override
			public void onAPIDisableLoginOk(String error) {
				AlertDialog.Builder wbdialog = new AlertDialog.Builder(getActivity());
				wbdialog.setMessage(getString(R.string.AccuDisableOk))
				  .setCancelable(false)
				  .setTitle(getString(R.string.Conferma))
				  .setNegativeButton(getString(R.string.Ok),
				    new DialogInterface.OnClickListener() {
				     public void onClick(final DialogInterface dialog, final int id) {
				      dialog.cancel();
				  	  stateManager.setIsLogged(false);
						LoginFragment loginFragment = new LoginFragment();
						Bundle args = new Bundle();
						args.putBoolean("fromWebtic", true);
						loginFragment.setArguments(args);
						stateManager.getCurFragment().replaceFragment(loginFragment, false);
				     }
				    });
				  final AlertDialog wbalert = wbdialog.create();
				  wbalert.show();
			}

			@Override
			public void onAPIDisableLoginError(String error) {
				AlertDialog.Builder wbdialog = new AlertDialog.Builder(getActivity());
				wbdialog.setMessage(getString(R.string.AccuDisableError))
				  .setCancelable(false)
				  .setTitle(getString(R.string.Errore))
				  .setNegativeButton(getString(R.string.Ok),
				    new DialogInterface.OnClickListener() {
				     public void onClick(final DialogInterface dialog, final int id) {
				      dialog.cancel();
				     }
				    });
				  final AlertDialog wbalert = wbdialog.create();
				  wbalert.show();
			}
			
		}).disableLogin(stateManager.getUsername(), stateManager.getPassword());
	}
	
	/**
	 * "Ok" gives up, clears the logged-in flag and opens the login screen, while "Retry" runs
	 * refreshAction again. The dialog cannot be dismissed without choosing one of them.
	 */
	private void loadError(){
		AlertDialog.Builder wbdialog = new AlertDialog.Builder(getActivity());
		wbdialog.setMessage(getString(R.string.ServerError))
		  .setCancelable(false)
		  .setTitle(getString(R.string.Errore))
		  .setNegativeButton(getString(R.string.Ok),
		    new DialogInterface.OnClickListener() {
		     public void onClick(final DialogInterface dialog, final int id) {
		      dialog.cancel();
		  	  stateManager.setIsLogged(false);
				LoginFragment loginFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putBoolean("fromWebtic", true);
				loginFragment.setArguments(args);
				stateManager.getCurFragment().replaceFragment(loginFragment, false);
		     }
		    }).setNeutralButton(getString(R.string.Retry),
		      new DialogInterface.OnClickListener() {
		       public void onClick(final DialogInterface dialog, final int id) {
		        dialog.cancel();
		        refreshAction();
		       }
		      });
		  final AlertDialog wbalert = wbdialog.create();
		  wbalert.show();
	}
	
	/**
	 * "Si" is the negative button. Confirming clears the logged-in flag and shows a LoginFragment
	 * flagged fromWebtic through the registered container.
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
				args.putBoolean("fromWebtic", true);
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
	    super.onActivityResult(requestCode,resultCode,data);		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onSaveInstanceState(final Bundle outState){
		super.onSaveInstanceState(outState);
	}
}
