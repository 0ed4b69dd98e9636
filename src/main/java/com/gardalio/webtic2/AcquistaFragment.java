/*
 * Runs the checkout screen for a chosen show. It shows the film, cinema, date, price and seats
 * from the shared state manager, and collects card details and an optional promo coupon. When the
 * view opens it creates a session id and asks the server to hold the seats, locking the coupon
 * first when a promo is set, then loads the accepted card circuits. Pressing buy checks the form,
 * gets an order id, charges the card unless the promo covers the whole price, registers the seat
 * purchase under the same session and confirms any coupon. Leaving before payment releases the
 * coupon and seats, and the flags blocked, blockedTicketo, first, paymentOk and backpressed carry
 * this state between the asynchronous callbacks.
 */
package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIExecutePayment;
import com.gardalio.helper.api.APIGetCardEnabled;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.suru.myp.MonthYearPicker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reads all its input from the shared state manager rather than from fragment arguments, and
 * implements the date listener without using it.
 */
public class AcquistaFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

	private View rootView;

	private TextView title;
	/**
	 * Shared application state holding the current film, cinema, event, prices, seats, promo and
	 * fragment navigator; every step of the purchase reads from it.
	 */
	private MyStateManager stateManager;

	private EditText number;
	private EditText cvv;
	private EditText titolare;
	private TextView expire;
	/**
	 * Shows the chosen card circuit name; tapping it opens the circuit list, but only once
	 * cardlist has loaded.
	 */
	private TextView type;
	private Button acquista;

	/**
	 * Rebuilt on every tap of the expiry field; the confirm listener reads its selected month and
	 * year.
	 */
	private MonthYearPicker myp;

	private boolean loaded = false;
	/**
	 * True while the server holds the seats under session. A successful block sets it, and a
	 * successful release or a failed block clears it; sendBtn pays directly only when it is true.
	 */
	private boolean blocked = false;
	/**
	 * True for the block made when the view opens, so that block only reserves seats and loads
	 * cards. sendBtn clears it before a re-block so the payment follows once the seats are held.
	 */
	private boolean first = false;
	/**
	 * Set once the card is charged or the charge is skipped for a full promo, so back navigation
	 * stops releasing seats from then on.
	 */
	private boolean paymentOk = false;
	/**
	 * Marks a release started by back or up navigation; every seat-release callback pops the
	 * fragment only when it is set, then clears it.
	 */
	private boolean backpressed = false;
	/**
	 * IdCarta of the circuit picked in the type dialog; while null, sendBtn rejects the form.
	 */
	private String ccType = null;
	/**
	 * Created at most once per fragment in bloccaPosti and reused for coupon lock and unlock, seat
	 * block and release, and the purchase, so all of them refer to the same hold.
	 */
	private String session = null;
	/**
	 * Order id from APIGetIdOrdine; sent with the payment and the purchase, and shown in the
	 * purchase error message.
	 */
	private String idordine = null;

	/**
	 * Card circuits from getCardEnabled, each map read for the keys Nome and IdCarta; both dialogs
	 * rely on its order matching the item index.
	 */
	private ArrayList<HashMap<String, String>> cardlist = null;

	private ActionBar actionBar;

	private LinearLayout ticketoview;
	private TextView ticketo_txt;
	private Button ticketo_btn;
	/**
	 * Kept as a field so clearing the promo can restore the full price text.
	 */
	private TextView prezzo_value;

	/**
	 * Two-decimal pattern; the display then swaps any dot for a comma, so 7.5 shows as "7,50 €".
	 */
	private DecimalFormat nf = new DecimalFormat("0.00");
	/**
	 * True once the server has locked the promo coupon for this session; it stops a second lock
	 * within one hold and limits unlocking to a coupon that was locked.
	 */
	private boolean blockedTicketo;

	public AcquistaFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_acquista, container, false);
		setHasOptionsMenu(true);
		// Rebuilds the activity menu for this fragment; onCreateOptionsMenu adds no items, so only
		// the home item handled in onOptionsItemSelected applies.
		getActivity().invalidateOptionsMenu();

		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The application object must be a DataManager, or this cast fails.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		TextView label, value, value2;
		label = (TextView) rootView.findViewById(R.id.titolo_label);
		// Each label gets a colon appended to its resource text at runtime.
		label.setText(label.getText() + ":");
		value = (TextView) rootView.findViewById(R.id.titolo_value);
		value.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());

		label = (TextView) rootView.findViewById(R.id.cinema_label);
		label.setText(label.getText() + ":");
		value = (TextView) rootView.findViewById(R.id.cinema_value);
		value.setText(stateManager.getCurCinema().get("cinema").toUpperCase());

		label = (TextView) rootView.findViewById(R.id.data_label);
		label.setText(label.getText() + ":");
		value = (TextView) rootView.findViewById(R.id.data_value);
		value.setText(stateManager.getCurEvento().get("sDataSolare") + " - " + stateManager.getCurEvento().get("sOraInizio"));

		label = (TextView) rootView.findViewById(R.id.prezzo_label);
		label.setText(label.getText() + ":");
		prezzo_value = (TextView) rootView.findViewById(R.id.prezzo_value);
		// Shows the full price, not the promo price.
		prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

		label = (TextView) rootView.findViewById(R.id.posti_label);
		label.setText(label.getText() + ":");
		value2 = (TextView) rootView.findViewById(R.id.posti_value);
		ArrayList<SeatMap> posti = stateManager.getCurPosti();
		// Seat ids are joined with " - " and no separator follows the last one, so seats A1 and A2
		// read "A1 - A2".
		String postitext = "";
		for (int i = 0; i < posti.size(); i++) {
			postitext += posti.get(i).getPosto().get("idposto");
			if (i < posti.size() - 1) postitext += " - ";
		}
		value2.setText(postitext);

		// Gives every non-text view under the scroll view a touch listener that hides the
		// keyboard.
		setupUI(rootView.findViewById(R.id.scrollview));

		ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
		// The promo block appears only when Constants enables it.
		if (Constants.HaveTicketo) ticketoview.setVisibility(View.VISIBLE); else ticketoview.setVisibility(View.GONE);

		ticketo_txt = (TextView) rootView.findViewById(R.id.promocode_txt);
		ticketo_btn = (Button) rootView.findViewById(R.id.promocode_btn);
		// The button label doubles as promo state: Verifica means no coupon is applied yet, and
		// Cancel means one is applied and can be cleared.
		ticketo_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An empty code shows an error and puts focus back on the field, both right away
				// and when the dialog is dismissed.
				if (ticketo_txt.getText().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.InsPrezzoPromozionale))
							.setCancelable(false)
							.setTitle(getString(R.string.Errore))
							.setNegativeButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											ticketo_txt.requestFocus();
										}
									});
					AlertDialog a = builder.create();
					a.show();
					ticketo_txt.requestFocus();
				} else {
					// With the Verifica label the typed code is passed to
					// APICheckOutCartTicketo.getTicketo.
					if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Verifica))) {
						new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketo.APICheckOutCartTicketoCallback() {
							@Override
							public void onAPICheckOutCartTicketoOk(HashMap<String, Object> result) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							}

							@Override
							public void onAPICheckOutCartTicketoError(String sError) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							}
						}).getTicketo(ticketo_txt.getText().toString());
					}  else {
						// With the Cancel label the field is emptied and enabled again, and the
						// button goes back to Verifica in the primary color.
						if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Cancel))) {
							ticketo_txt.setText("");
							ticketo_txt.setEnabled(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								// setBackground needs API 16, hence the version check; older
								// devices keep their current background.
								ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
							}
							ticketo_btn.setText(getString(R.string.Verifica));
							ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));
							// Clearing the promo also resets the promo price and each seat's
							// coupon, and restores the full price label. A coupon this fragment
							// locked is unlocked first, as the release paths do.
							if (blockedTicketo) {
								// The flag is cleared before the request, so a later release will
								// not unlock again, whatever the server answers.
								blockedTicketo = false;
								new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
									@Override
									public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> res) {
									}

									@Override
									public void onAPIUnlockCouponTicketoError(String sError) {
									}
								}).unlockCoupon(session);
							}
							stateManager.setPromo(null);
							stateManager.setCurPrezzoPromo(0);
							for (int i=0; i<stateManager.getCurPosti().size(); i++) {
								stateManager.getCurPosti().get(i).setTicketo(null);
							}
							prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");
						}
					}
				}
			}
		});
		// Restores a promo already applied in shared state: the coupon id is shown read-only and
		// the button becomes a red Cancel.
		if (stateManager.getPromo() != null) {
			if (stateManager.getPromo().get("CouponId") != null) {
				ticketo_txt.setText(stateManager.getPromo().get("CouponId").toString());
				ticketo_txt.setEnabled(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
				}
				ticketo_btn.setText(getString(R.string.Cancel));
				ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
			}
		} else {
			// With debug on and no promo, the field is prefilled with a fixed code.
			if (Constants.DEBUG) {
				ticketo_txt.setText("ACEBBB2160EAFCD0");
			}
		}

		type = (TextView) rootView.findViewById(R.id.type);
		type.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until the card list has arrived and holds at least one entry.
				if (cardlist != null && cardlist.size() > 0) {
					List<String> nomi = new ArrayList<String>();
					for (int i=0; i<cardlist.size(); i++) {
						nomi.add(cardlist.get(i).get("Nome"));
					}
					String[] items = nomi.toArray(new String[nomi.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					AlertDialog a = builder.setTitle(getString(R.string.ScegliCircuito)).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Resources res = getResources();
							List<String> nomi = new ArrayList<String>();
							List<String> ids = new ArrayList<String>();
							// Names and ids are rebuilt from cardlist in the same order as the
							// dialog items, so which indexes both lists.
							for (int i=0; i<cardlist.size(); i++) {
								nomi.add(cardlist.get(i).get("Nome"));
								ids.add(cardlist.get(i).get("IdCarta"));
							}
							ccType = ids.get(which);
							type.setText(nomi.get(which));
						}
					}).create();
					a.show();
				}
			}
		});

		number = (EditText) rootView.findViewById(R.id.numero);
		titolare = (EditText) rootView.findViewById(R.id.titolare);
		expire = (TextView) rootView.findViewById(R.id.expire);
		expire.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new picker is built on each tap, and only the confirm listener is passed.
				myp = new MonthYearPicker(getActivity());
		    	myp.build(new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface di, int which) {
		    			// Months under ten get a leading zero and the text becomes month, space,
		    			// year, so month 3 with a four-digit year gives "03 " plus the year, 7
		    			// characters, the minimum sendBtn accepts.
		    			String month = (myp.getSelectedMonth()<10 ? "0" + myp.getSelectedMonth() : "" + myp.getSelectedMonth());
		    			expire.setText(month + " " + myp.getSelectedYear());
		    		}
		    	}, null);
				myp.show();
			}
		});

		cvv = (EditText) rootView.findViewById(R.id.cvv2);
		acquista = (Button) rootView.findViewById(R.id.acquista);
		acquista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendBtn();
			}
		});

		// The root view takes focus so its key listener receives the back key.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			// back button handler
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so one press runs one action; other keys are not
				// consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// With seats held and no payment yet, the release runs first and its callback
					// pops through backpressed; otherwise the screen closes at once.
					if (blocked && !paymentOk) {
						backpressed = true;
						sbloccoPosti();					
					} else {
						stateManager.getCurFragment().popFragment();				
					}
					return true;
				} else {
					return false;
				}
			}
		});
		
		// Resets the flags for a fresh hold; with first set, the opening block does not start a
		// payment.
		paymentOk = false;
		blocked = false;
		first = true;
		bloccaPosti();
		
		return rootView;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		// Replaces the action bar title with a custom view showing the screen name, colored from
		// Constants, with up navigation on and a transparent icon.
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
			title.setText(getString(R.string.Acquista));
		}
	}

	/**
	 * Checks the card form, then either pays on the current hold or, when the seats are no longer
	 * held, blocks them again with first cleared so the block callback starts the payment. Only
	 * lengths are checked: card number at least 16 characters, CVV at least 3, expiry at least 7,
	 * plus a chosen circuit; the holder name has no length check.
	 */
	private void sendBtn() {
		if (ccType == null || number.getText() == null || number.getText().length() < 16 || titolare.getText() == null ||
				expire.getText().length() < 7 || cvv.getText() == null || cvv.getText().length() < 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.ErrorCCMissing))
					.setCancelable(false)
					.setTitle(getString(R.string.Errore))
					.setNegativeButton(getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog a = builder.create();
			a.show();
		} else {
			if (!blocked) {
				first = false;
				bloccaPosti();
			} else {
				sendPayment();
			}
		}
	}

	/**
	 * Holds the seats on the server under session. With a promo whose coupon is not yet locked, it
	 * locks the coupon first and blocks the seats only from that success callback; otherwise it
	 * blocks directly. A successful block loads the card list if it is empty and, unless first is
	 * set, goes on to sendPayment. A failed block clears blocked and shows bloccoPostiError, which
	 * leaves the screen.
	 */
	private void bloccaPosti() {
		// The session is created only once, so a re-block after a release reuses the same id.
		if (session == null) session = UUID.randomUUID().toString();
		if (stateManager.getPromo() != null && !blockedTicketo) {
			new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
				@Override
				public void onAPILockCouponTicketoOk(HashMap<String, Object> res) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The coupon is marked locked before the seat request is sent.
								blockedTicketo = true;
								new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
									@Override
									public void onAPISetBloccoPostiOk(String sBlocco) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													blocked = true;
													if (cardlist == null || cardlist.size() == 0) {
														getCardEnabled();
													}
													if (!first) {
														sendPayment();
													}
												}
											});
										}
									}

									@Override
									public void onAPISetBloccoPostiError(String sError) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Log.d("BLOCCO", sError);
													blocked = false;
													bloccoPostiError();
												}
											});
										}
									}
								}).bloccoPosti(session);
							}
						});
					}
				}

				@Override
				public void onAPILockCouponTicketoError(String sError) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A failed lock that carries a message shows it, and dismissing
								// releases the seats and leaves through backpressed. Without a
								// message the seats are released at once and the server error
								// closes the screen on dismissal.
								blockedTicketo = false;
								if (sError != null && !sError.equals("")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(sError)
											.setCancelable(false)
											.setTitle(getString(R.string.Errore))
											.setNegativeButton(getString(R.string.Ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
															backpressed = true;
															sbloccoPosti();
														}
													});
									AlertDialog a = builder.create();
									a.show();
								} else {
									// With blockedTicketo just cleared, this release skips the
									// coupon unlock and only frees the seats.
									sbloccoPosti();
									loadError(true);
								}
							}
						});
					}
				}
			}).lockCoupon(session);
		} else {
			new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
				@Override
				public void onAPISetBloccoPostiOk(String sBlocco) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								blocked = true;
								if (cardlist == null || cardlist.size() == 0) {
									getCardEnabled();
								}
								if (!first) {
									sendPayment();
								}
							}
						});
					}
				}

				@Override
				public void onAPISetBloccoPostiError(String sError) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("BLOCCO", sError);
								blocked = false;
								bloccoPostiError();
							}
						});
					}
				}
			}).bloccoPosti(session);
		}
	}

	/**
	 * Releases the hold. When a promo is set and its coupon was locked, it unlocks the coupon,
	 * then releases the seats whatever the unlock result; otherwise it releases the seats only.
	 * blocked is cleared only on a successful seat release, while a pending back navigation pops
	 * the fragment on success and failure alike.
	 */
	private void sbloccoPosti() {
		if (stateManager.getPromo() != null && blockedTicketo) {
			new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
				@Override
				public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> res) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Cleared after the unlock answers, so a later release does not
								// try to unlock again.
								blockedTicketo = false;
								new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
									@Override
									public void onAPISetSbloccoPostiOk(String sBlocco) {
										blocked = false;
										if (backpressed) {
											backpressed = false;
											stateManager.getCurFragment().popFragment();										}
									}

									@Override
									public void onAPISetSbloccoPostiError(String sError) {
										if (backpressed) {
											backpressed = false;
											stateManager.getCurFragment().popFragment();										}
									}
								}).sbloccoPosti(session);
							}
						});
					}
				}

				@Override
				public void onAPIUnlockCouponTicketoError(String sError) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Cleared on the unlock error too, so the seat release still
								// follows.
								blockedTicketo = false;
								new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
									@Override
									public void onAPISetSbloccoPostiOk(String sBlocco) {
										blocked = false;
										if (backpressed) {
											backpressed = false;
											stateManager.getCurFragment().popFragment();										}
									}

									@Override
									public void onAPISetSbloccoPostiError(String sError) {
										if (backpressed) {
											backpressed = false;
											stateManager.getCurFragment().popFragment();										}
									}
								}).sbloccoPosti(session);
							}
						});
					}
				}
			}).unlockCoupon(session);
		} else {
			new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
				@Override
				public void onAPISetSbloccoPostiOk(String sBlocco) {
					blocked = false;
					if (backpressed) {
						backpressed = false;
						stateManager.getCurFragment().popFragment();										}
				}

				@Override
				public void onAPISetSbloccoPostiError(String sError) {
					if (backpressed) {
						backpressed = false;
						stateManager.getCurFragment().popFragment();										}
				}
			}).sbloccoPosti(session);
		}
	}

	/**
	 * Loads the accepted card circuits into cardlist on the UI thread; a failure shows the server
	 * error and leaves the screen on dismissal.
	 */
	private void getCardEnabled() {
		new APIGetCardEnabled(getActivity(), new APIGetCardEnabled.APIGetCardEnabledCallback() {
			@Override
			public void onAPIGetCardEnabledOk(ArrayList<HashMap<String, String>> array) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cardlist = array;
						}
					});
				}
			}

			@Override
			public void onAPIGetCardEnabledError(String error) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadError(true);
						}
					});
				}
			}
		}).getFullData();
	}

	/**
	 * Asks for an order id and stores it in idordine before choosing between the coupon-only path
	 * and executePayment.
	 */
	private void sendPayment() {
		new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {
			@Override
			public void onAPIGetIdOrdineOk(String value) {
				idordine = value;
				// A promo that covers the whole price is paid by the coupon alone: no card payment,
				// the purchase goes on with the order id (see acquistaPosti).
				if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
					paymentOk = true;
					acquistaPosti(null);
				} else {
					executePayment();
				}
			}

			@Override
			public void onAPIGetIdOrdineError(String error) {
				// backpressed stays unchanged, so the screen stays open; a successful release
				// clears blocked, and the next press of buy blocks the seats again through
				// sendBtn.
				sbloccoPosti();
				loadError(false);
			}
		}).getIdOrdine();
	}

	/**
	 * Sends the card data, order id and amount to the payment service. On success paymentOk is set
	 * and acquistaPosti gets the service reply. On failure any held seats are released and a card
	 * error is shown, leaving the user on the form.
	 */
	private void executePayment() {
		// The expiry text is "MM YYYY" as the picker writes it: index 0 is the month and index 1
		// the year.
		String[] expire_split = expire.getText().toString().split(" ");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
		pairs.add(new BasicNameValuePair("idOrdine", idordine));
		DecimalFormat df = new DecimalFormat("0.00");
		// Amount is sent in hundredths with the separator stripped: a price of 12.5 formats as
		// "12.50" (or "12,50" under a comma locale) and becomes "1250". Both separators are
		// removed because DecimalFormat follows the default locale. With a promo applied the
		// promo price is charged.
		String valueString = df.format(stateManager.getPromo() != null ? stateManager.getCurPrezzoPromo() : stateManager.getCurPrezzo()).replace(",", "").replace(".", "");
		pairs.add(new BasicNameValuePair("amount", valueString));
		pairs.add(new BasicNameValuePair("CC_PAN", number.getText().toString().trim()));
		pairs.add(new BasicNameValuePair("CC_TITOLARE", titolare.getText().toString().trim()));
		pairs.add(new BasicNameValuePair("CC_CVV2", cvv.getText().toString().trim()));
		pairs.add(new BasicNameValuePair("CC_MESE", expire_split[0]));
		// substring(2) drops the first two year digits, so a four-digit year is sent as its last
		// two.
		pairs.add(new BasicNameValuePair("CC_ANNO", expire_split[1].substring(2)));
		pairs.add(new BasicNameValuePair("CC_TYPE", ccType));
		// The card email is the logged-in username from shared state.
		pairs.add(new BasicNameValuePair("CC_EMAIL", stateManager.getUsername()));

        new APIExecutePayment(getActivity(), new APIExecutePayment.APIExecutePaymentCallback() {
            public void onAPIExecutePaymentOk(HashMap<String, String> map) {
            	paymentOk = true;
                acquistaPosti(map);
            }

            @Override
            public void onAPIExecutePaymentError(String error) {
				// Releases only when a hold exists; backpressed stays false, so the form stays
				// open for a retry.
				if (blocked) sbloccoPosti();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.PaymentCCError))
						.setCancelable(false)
						.setTitle(getString(R.string.Errore))
						.setNegativeButton(getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog a = builder.create();
				a.show();
            }
		}).executePayment(pairs);
	}

	/**
	 * Registers the purchase of the held seats under session and the order id. The transaction id
	 * and card code come from the payment reply or, for a coupon-only order, from the order id and
	 * the coupon id prefixed with TICKETO. On success a used promo is confirmed before the success
	 * dialog; on failure the order id is shown and the screen closes.
	 */
	private void acquistaPosti(HashMap<String, String> map) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
		pairs.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
		pairs.add(new BasicNameValuePair("sSessionId", session));
		pairs.add(new BasicNameValuePair("iCodSistema", "11"));
		if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
			pairs.add(new BasicNameValuePair("idTrans", idordine));
			pairs.add(new BasicNameValuePair("sCodCC", "TICKETO" + stateManager.getPromo().get("CouponId").toString()));
		} else {
			// The only null call comes from the coupon-only path in sendPayment, which takes the
			// branch above, so here the map carries IdTrans and PanMD5 from the payment reply.
			if (map != null) {
				pairs.add(new BasicNameValuePair("idTrans", map.get("IdTrans")));
				pairs.add(new BasicNameValuePair("sCodCC", map.get("PanMD5")));
			}
		}
		pairs.add(new BasicNameValuePair("idOrdine", idordine));
		pairs.add(new BasicNameValuePair("sNominativo", titolare.getText().toString().trim()));
		pairs.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
		pairs.add(new BasicNameValuePair("trackid", Constants.TrackId));
		pairs.add(new BasicNameValuePair("web_box", "00"));
		pairs.add(new BasicNameValuePair("web_operator", "00"));
		SeatMap seatmap;
		String elencoposti = "";
		// Each seat is written as idposto, then its idbiglietto in brackets, then a semicolon, and
		// the last semicolon is cut off, so seat A1 with ticket 5 and A2 with ticket 7 give
		// "A1[5];A2[7]".
		for (int i=0; i<stateManager.getCurPosti().size(); i++) {
			seatmap = stateManager.getCurPosti().get(i);
			elencoposti += seatmap.getPosto().get("idposto") + "[" + seatmap.idbiglietto + "];";
		}
		elencoposti = elencoposti.substring(0, elencoposti.length()-1);
		pairs.add(new BasicNameValuePair("elencoPosti", elencoposti));

		new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {
			@Override
			public void onAPISetAcquistoPostiTktOk(HashMap<String, Object> h) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A used promo is confirmed with the server first; both confirm
							// outcomes show the same success dialog.
							if (stateManager.getPromo() != null) {
								new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
									@Override
									public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> result) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
													builder.setMessage(getString(R.string.PaymentOk))
															.setCancelable(false)
															.setTitle(getString(R.string.Conferma))
															.setNegativeButton(getString(R.string.Ok),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();
																			((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
																			// On dismissal the tab at index 3 of MainActivity is
																			// selected, and the cinema id is passed under the
																			// key cinema to MyPrenotazioniFragment when
																			// Constants.SingleCinema is set, or to
																			// TicketsFragment otherwise.
																			Bundle args = new Bundle();
																			args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
																			if (Constants.SingleCinema) {
																				MyPrenotazioniFragment tf = new MyPrenotazioniFragment();
																				tf.setArguments(args);
																				stateManager.getCurFragment().replaceFragment(tf, false);
																			} else {
																				TicketsFragment tf = new TicketsFragment();
																				tf.setArguments(args);
																				stateManager.getCurFragment().replaceFragment(tf, false);
																			}
																		}
																	});
													AlertDialog a = builder.create();
													a.show();
												}
											});
										}
									}

									@Override
									public void onAPIConfirmCouponTicketoError(String sError) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
													builder.setMessage(getString(R.string.PaymentOk))
															.setCancelable(false)
															.setTitle(getString(R.string.Conferma))
															.setNegativeButton(getString(R.string.Ok),
																	new DialogInterface.OnClickListener() {
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();
																			((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
																			Bundle args = new Bundle();
																			args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
																			if (Constants.SingleCinema) {
																				MyPrenotazioniFragment tf = new MyPrenotazioniFragment();
																				tf.setArguments(args);
																				stateManager.getCurFragment().replaceFragment(tf, false);
																			} else {
																				TicketsFragment tf = new TicketsFragment();
																				tf.setArguments(args);
																				stateManager.getCurFragment().replaceFragment(tf, false);
																			}
																		}
																	});
													AlertDialog a = builder.create();
													a.show();
												}
											});
										}
									}
								}).confirmCoupon();
							} else {
								// Without a promo the success dialog is shown directly, with the
								// same navigation on dismissal.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getString(R.string.PaymentOk))
										.setCancelable(false)
										.setTitle(getString(R.string.Conferma))
										.setNegativeButton(getString(R.string.Ok),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
														((MainActivity) getActivity()).mTabHost.setCurrentTab(3);
														Bundle args = new Bundle();
														args.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));
														if (Constants.SingleCinema) {
															MyPrenotazioniFragment tf = new MyPrenotazioniFragment();
															tf.setArguments(args);
															stateManager.getCurFragment().replaceFragment(tf, false);
														} else {
															TicketsFragment tf = new TicketsFragment();
															tf.setArguments(args);
															stateManager.getCurFragment().replaceFragment(tf, false);
														}
													}
												});
								AlertDialog a = builder.create();
								a.show();
							}
						}
					});
				}
			}

			@Override
			public void onAPISetAcquistoPostiTktError(String sError) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// Reached only after paymentOk was set, so the seats are not released
							// here and the order id is shown with the message.
							builder.setMessage(getString(R.string.PaymentErrorOrdine) + " " + idordine)
									.setCancelable(false)
									.setTitle(getString(R.string.Errore))
									.setNegativeButton(getString(R.string.Ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
													stateManager.getCurFragment().popFragment();
												}
											});
							AlertDialog a = builder.create();
							a.show();
						}
					});
				}
			}
		}).acquistaPosti(pairs);
	}

	/**
	 * Shown when the seats could not be held; dismissing leaves the screen.
	 */
	private void bloccoPostiError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.BloccoError))
				.setCancelable(false)
				.setTitle(getString(R.string.Attenzione))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment().popFragment();
							}
						});
		AlertDialog a = builder.create();
		a.show();
	}

	/**
	 * Shows the generic server error; withback decides whether dismissing also leaves the screen.
	 */
	private void loadError(final boolean withback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (withback) stateManager.getCurFragment().popFragment();
							}
						});
		AlertDialog a = builder.create();
		a.show();
	}

	/**
	 * Walks the view tree depth-first. Every view that is not an EditText gets a touch listener
	 * that hides the keyboard and returns false, so the touch is not consumed and still reaches
	 * the view.
	 */
	public void setupUI(View view) {
		//Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyb();
					return false;
				}
			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	private void hideKeyb() {
		// Hides the keyboard for the window of the view that currently has focus.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up in the action bar follows the same rule as the back key: release first and
				// pop from the release callback, or pop at once when nothing is held or payment
				// has gone through.
				if (blocked && !paymentOk) {
					backpressed = true;
					sbloccoPosti();					
				} else {
					stateManager.getCurFragment().popFragment();				
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Required by the date listener interface; the expiry uses the month-year picker, so nothing
	 * happens here.
	 */
	public void onDateSet(DatePicker v, int res, int month, int day) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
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

	/**
	 * Adds no items; setHasOptionsMenu is still needed for the home item to reach
	 * onOptionsItemSelected.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

}
