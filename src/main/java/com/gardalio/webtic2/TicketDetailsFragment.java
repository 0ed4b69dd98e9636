/*
 * Shows one booking or purchase passed in the "ticket" argument: a title chosen from its
 * TIPO_PRENOTAZIONE, a header with a CODE_128 barcode of its CODICE_RITIRO, and a list of its
 * tickets. refreshAction fills the list either straight from the ticket's ElencoBiglietti or, when
 * the ticket has a transaction id, from APIGetTransactionInfo, and in that case flags the adapter
 * as fiscal. Reservations can be cancelled through a confirmation dialog and
 * APISetLiberaPrenotazione; on success the parent list is refreshed and this screen is popped.
 * Server failures open a dialog with Ok and Retry.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.TicketDetailsAdapter;
import com.gardalio.helper.api.APIGetTransactionInfo;
import com.gardalio.helper.api.APISetLiberaPrenotazione;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.HashMap;

public class TicketDetailsFragment extends Fragment {

	private ActionBar actionBar;
	private TextView title;
	private ImageView trash;
	private ImageView logout;
	
	private ListView listView;
	/**
	 * Created once per fragment instance and kept when the view is recreated; it is given a back
	 * reference to this fragment.
	 */
	private TicketDetailsAdapter<HashMap<String, Object>> adapter = null;

	private boolean loaded = false;
	private MyStateManager stateManager;
	
	/**
	 * Never assigned in this class. When it is non-null, its refreshAction runs after a successful
	 * cancellation.
	 */
	public MyPrenotazioniFragment parent;
	
	/**
	 * The booking read from the arguments. Every later step reads it, so the "ticket" argument is
	 * required.
	 */
	private HashMap<String, Object> ticket = null;

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_ticketdetails,
				container, false);
		setHasOptionsMenu(false);
		// refresh menu
		getActivity().invalidateOptionsMenu();
		// lock orientation
		getActivity()
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		
		if(getArguments() != null && getArguments().containsKey("ticket")) {
			ticket = (HashMap<String, Object>)getArguments().getSerializable("ticket");
		}

		// Gets a reference to our "shared state".
		stateManager = ((DataManager) getActivity().getApplicationContext())
				.getStateManager();
		
		title = (TextView) rootView.findViewById(R.id.welcome);
		// Only these three TIPO_PRENOTAZIONE values set a title; any other value leaves the
		// layout's own text.
		if (ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
			title.setText(getString(R.string.TipoPrenotazione).toUpperCase());
		} else if (ticket.get("TIPO_PRENOTAZIONE").equals("CINECARD")) {
			title.setText(getString(R.string.TipoCinecard).toUpperCase());
		} else if (ticket.get("TIPO_PRENOTAZIONE").equals("CREDIT CARD")) {
			title.setText(getString(R.string.TipoAcquisto).toUpperCase());
		}
		
		trash = (ImageView) rootView.findViewById(R.id.trash);
		Drawable back = getResources().getDrawable(R.drawable.icon_trash);
		trash.setImageDrawable(stateManager.setPrimaryDrawableColor(
				getActivity(), back));
		trash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancellaPrenotazione();
			}
		});
		// only reservations can be cancelled
		if (ticket.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
			trash.setVisibility(View.VISIBLE);
		} 
		
		logout = (ImageView) rootView.findViewById(R.id.logout);
		Drawable log = getResources().getDrawable(R.drawable.logout);
		logout.setImageDrawable(stateManager.setPrimaryDrawableColor(
				getActivity(), log));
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
			// The back reference lets the adapter reach this fragment; loaded records whether the
			// adapter already existed.
			adapter = new TicketDetailsAdapter<HashMap<String, Object>>(getActivity());
			adapter.setFParent(this);
			loaded = false;
		} else {
			loaded = true;
		}

		listView = (ListView) rootView
				.findViewById(R.id.prenotazioni_ListView);
		
		// The header row holds the pickup label and the barcode. It is inflated with the list as
		// parent but not attached, so it gets the ListView's layout params.
		View convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_ticketdetails_header, listView, false);
		
		TextView cellText1 = (TextView) convertView.findViewById(R.id.cell_text1);
		// Exactly one entry in ElencoBiglietti selects the singular label; any other count selects
		// the plural.
		if (((ArrayList<HashMap<String,String>>)ticket.get("ElencoBiglietti")).size() == 1) {
			cellText1.setText(getString(R.string.CodiceBarreRitiroSing));
		} else {
			cellText1.setText(getString(R.string.CodiceBarreRitiro));
		}

		final ImageView cell_barcode = (ImageView) convertView.findViewById(R.id.cell_barcode);

		try {
			// The barcode is drawn at 1500 by 300 pixels. If encoding throws, the image stays
			// empty and the screen still loads.
			cell_barcode.setImageBitmap(stateManager.encodeAsBitmap((String)ticket.get("CODICE_RITIRO"), BarcodeFormat.CODE_128, 1500, 300));
		} catch (WriterException e) {
			e.printStackTrace();
		}		
		// Added before setAdapter, which older Android releases require. The null data and the
		// false flag make the header unselectable.
		listView.addHeaderView(convertView, null, false);
		
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(false);
		
		// Unlike the order history, this runs on every view creation, so the list is reloaded each
		// time.
		refreshAction();

		/*
		 * Fine parte lista
		 */

		return rootView;
	}
	
	@SuppressWarnings("unchecked")
	private void refreshAction() {
		 
		// A missing id or the string "0" means there is no server transaction: the tickets
		// embedded in the booking are shown as they are and marked non-fiscal.
		if (ticket.get("idtransaction") == null || ticket.get("idtransaction").equals("0")) {
			adapter.setFiscal(false);		
			adapter.setItem((ArrayList<HashMap<String, Object>>)ticket.get("ElencoBiglietti"));
		} else {
			// Otherwise it fetches the transaction's rows by id and shows those as fiscal. Both
			// outcomes are applied on the UI thread, and only while the fragment is attached.
			new APIGetTransactionInfo(
					getActivity(),
					new APIGetTransactionInfo.APIGetTransactionInfoCallback() {

						@Override
						public void onAPIGetTransactionInfoOk(final ArrayList<HashMap<String, Object>> array) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapter.setFiscal(true);		
										adapter.setItem(array);
									}
								});
							}
						}
	
						@Override
						public void onAPIGetTransactionInfoError(String error) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadError();
									}
								});
							}
						}
	
					}).getFullData((String)ticket.get("idtransaction"));
		}
	}
	
	/**
	 * Confirmation before cancelling. Here No is the negative button and Si the neutral one, the
	 * reverse of the Si placement in the logout dialog; only Si goes on to doCancella.
	 */
	private void cancellaPrenotazione() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setMessage(getString(R.string.SicuroCancellaPreno))
				.setCancelable(false)
				.setTitle(getString(R.string.ConfermaCancellaPreno))
				.setNegativeButton(getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setNeutralButton(getString(R.string.Si),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										doCancella();
									}
								});
		AlertDialog error = builder.create();
		error.show();	
		
	}
	
	/**
	 * Sends the whole ticket map to APISetLiberaPrenotazione. The reply is handled on the UI
	 * thread and ignored once the fragment is detached.
	 */
	private void doCancella() {
	
		new APISetLiberaPrenotazione(
				getActivity(),
				new APISetLiberaPrenotazione.APISetLiberaPrenotazioneCallback() {

					@Override
					public void onAPISetLiberaPrenotazioneOk(final ArrayList<HashMap<String,String>> results) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Success requires the first result row to carry exactly
									// "Prenotazione Eliminata". An empty list, a null row, a
									// missing key or any other message goes to the error dialog.
									if (results != null && results.size() > 0 && results.get(0) != null && results.get(0).get("msg_status_prenotazione") != null && results.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")) {
										if (parent != null) {
											// The parent is refreshed before this screen is
											// popped, so the list shown on return is reloaded.
											parent.refreshAction();
										} 
										stateManager.getCurFragment().popFragment();
									} else {
										// Retry in this dialog reruns refreshAction, which reloads
										// these details; it does not resend the cancellation.
										loadError();
									}
								}
							});
						}
					}

					@Override
					public void onAPISetLiberaPrenotazioneError(String error) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadError();
								}
							});
						}
					}

				}).liberaPrenotazione(ticket);
		
	}
	
	/**
	 * The dialog can't be cancelled: Ok pops the current container fragment and closes this
	 * screen, while Retry reruns refreshAction.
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
	 * The same confirmation flow as the order history's logout, with Si on the negative button,
	 * but the LoginFragment is flagged fromTickets.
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
								bundle.putBoolean("fromTickets", true);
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
	 * These overrides only call through to Fragment; nothing extra is saved or restored, so the
	 * ticket is read again from the arguments on each view creation.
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
