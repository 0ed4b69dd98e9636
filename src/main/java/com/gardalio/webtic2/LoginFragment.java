package com.gardalio.webtic2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APICheckLogin;
import com.gardalio.helper.api.APIFacebookLogin;
import com.gardalio.helper.api.APIGoogleLogin;
import com.gardalio.helper.api.APIPassRecovery;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Login screen. It is the root of the Tickets tab ("fromTickets") or of the Account tab
 * ("fromWebtic") while nobody is logged in, or it is pushed by the showtimes ("fromOrari") when a
 * logged-out user picks a show. After a login it goes on to where it was opened from.
 */
public class LoginFragment extends Fragment {

	private static final String TAG = "Login";

	/** Request code of the Google sign-in activity (the Facebook SDK uses its own). */
	private static final int RC_GOOGLE_SIGN_IN = 9001;

	/**
	 * _checkLogin answers with an int code: "1" is a valid login, "0" wrong e-mail or password,
	 * "10" an account whose activation is still pending (the code _setIscrizione uses for it).
	 */
	private static final String LOGIN_OK = "1";
	private static final String LOGIN_WRONG = "0";
	private static final String LOGIN_NOT_ACTIVE = "10";

	private View rootView;
	private MyStateManager stateManager;
	private ActionBar actionBar;

	private EditText email;
	private EditText password;

	private boolean fromTickets = false;
	private boolean fromWebtic = false;
	private boolean fromOrari = false;

	private CallbackManager callbackManager = null;

	public LoginFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, container, false);

		// This screen has no menu items. Invalidating makes the activity rebuild the menu the
		// previous screen left.
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		// Portrait replaces whatever orientation the previous screen had requested.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The state manager belongs to the application object, so it outlives this fragment and
		// keeps the login across screens.
		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		// Without arguments all three flags stay false, and goOn then does nothing after a login.
		if (getArguments() != null) {
			fromTickets = getArguments().getBoolean("fromTickets", false);
			fromWebtic = getArguments().getBoolean("fromWebtic", false);
			fromOrari = getArguments().getBoolean("fromOrari", false);
		}

		// As the root of the Tickets or Account tab the container is registered, like the other
		// roots; pushed from the showtimes it stays on the container that pushed it.
		if (fromTickets || fromWebtic) {
			stateManager.setCurFragment((BaseContainerFragment) getParentFragment());
		}

		// The seat map hides the tab bar; the login screen shows it again.
		((MainActivity) getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);

		email = (EditText) rootView.findViewById(R.id.login_email);
		password = (EditText) rootView.findViewById(R.id.login_password);

		Button accedi = (Button) rootView.findViewById(R.id.login_accedi);
		accedi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		TextView recupera = (TextView) rootView.findViewById(R.id.login_recupera);
		recupera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPassRecovery();
			}
		});

		Button registrati = (Button) rootView.findViewById(R.id.login_registrati);
		registrati.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No arguments: RegistratiFragment opens as a new registration.
				RegistratiFragment registratiFragment = new RegistratiFragment();
				stateManager.getCurFragment().replaceFragment(registratiFragment, true);
			}
		});

		Button facebook = (Button) rootView.findViewById(R.id.login_facebook);
		// A hidden button gets no listener, so a disabled provider cannot be started from here.
		if (Constants.HaveFBLogin) {
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startFacebookLogin();
				}
			});
		} else {
			facebook.setVisibility(View.GONE);
		}

		Button google = (Button) rootView.findViewById(R.id.login_google);
		if (Constants.HaveGoogleLogin) {
			google.setVisibility(View.VISIBLE);
			google.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doGoogleLogin();
				}
			});
		} else {
			google.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			// Up is offered only when the screen was pushed on the showtimes; as a tab root there
			// is nothing to go back to.
			actionBar.setDisplayHomeAsUpEnabled(fromOrari);
			actionBar.setCustomView(R.layout.actionbar_logowebtic);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
	}

	// ------------------------------------------------------------------------------------------
	// E-mail and password

	private void doLogin() {
		// Both fields are trimmed, so surrounding spaces are neither checked nor sent, and the
		// trimmed values are what gets stored.
		final String un = email.getText().toString().trim();
		final String pw = password.getText().toString().trim();

		// Both fields are needed; nothing is sent with an empty one.
		if (un.length() == 0 || pw.length() == 0) {
			showMessage(getString(R.string.Errore), getString(R.string.LoginCampiVuoti));
			if (un.length() == 0) {
				email.requestFocus();
			} else {
				password.requestFocus();
			}
			return;
		}

		new APICheckLogin(getActivity(), new APICheckLogin.APICheckLoginCallback() {
			@Override
			public void onAPICheckLoginOk(final String s) {
				// The answer may come after the fragment has left its activity. getActivity is
				// then null and the answer is dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, because the fragment can be removed
							// between posting and running.
							if (!isAdded()) return;
							// A null answer counts as empty and ends in the generic refusal, with
							// an empty code.
							String code = s == null ? "" : s.trim();
							if (Constants.DEBUG) Log.d(TAG, "checkLogin: " + code);

							if (code.equals(LOGIN_OK)) {
								loginOk(un, pw);
							} else if (code.equals(LOGIN_WRONG)) {
								showMessage(getString(R.string.Errore), getString(R.string.LoginErrato));
							} else if (code.equals(LOGIN_NOT_ACTIVE)) {
								showMessage(getString(R.string.Attenzione), getString(R.string.LoginNonAttivo));
							} else {
								// Any other code, including an empty one, is put into the
								// LoginRifiutato text.
								showMessage(getString(R.string.Errore), getString(R.string.LoginRifiutato, code));
							}
						}
					});
				}
			}

			@Override
			public void onAPICheckLoginError(String s) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) return;
							loadError(new Runnable() {
								@Override
								public void run() {
									// Retry runs the whole check again, rereading and revalidating
									// the fields.
									doLogin();
								}
							});
						}
					});
				}
			}
		}).checkLogin(un, pw);
	}

	// ------------------------------------------------------------------------------------------
	// Forgotten password

	private void doPassRecovery() {
		final String un = email.getText().toString().trim();

		if (un.length() == 0) {
			showMessage(getString(R.string.Errore), getString(R.string.LoginEmailVuota));
			email.requestFocus();
			return;
		}

		new APIPassRecovery(getActivity(), new APIPassRecovery.APIPassRecoveryCallback() {
			@Override
			public void onAPIPassRecoveryOk(final String result) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) return;
							// The server's message is shown as it comes (it may hold HTML).
							showMessage(getString(R.string.Attenzione), Html.fromHtml(result));
						}
					});
				}
			}

			@Override
			public void onAPIPassRecoveryError(String error) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) return;
							loadError(new Runnable() {
								@Override
								public void run() {
									// Retry rereads the e-mail field, so an emptied field is
									// caught before sending.
									doPassRecovery();
								}
							});
						}
					});
				}
			}
		}).sendEmail(un);
	}

	// ------------------------------------------------------------------------------------------
	// Facebook

	private void startFacebookLogin() {
		// The callback manager is made on first use, so the SDK is touched only when asked for.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					// A success without an access token is treated as a failure.
					if (loginResult != null && loginResult.getAccessToken() != null) {
						facebookApiLogin(loginResult.getAccessToken().getToken());
					} else {
						socialError();
					}
				}

				@Override
				public void onCancel() {
					// The user closed the Facebook dialog: nothing to do.
				}

				@Override
				public void onError(FacebookException error) {
					if (Constants.DEBUG) Log.d(TAG, "Facebook: " + error);
					socialError();
				}
			});
		}
		// Only the email permission is asked for. The result comes through onActivityResult, which
		// passes it to callbackManager.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
	}

	private void facebookApiLogin(final String token) {
		// The Facebook result can arrive after the fragment is detached, and then no request is
		// sent.
		if (getActivity() == null) return;

		new APIFacebookLogin(getActivity(), new APIFacebookLogin.APIFacebookLoginCallback() {
			@Override
			public void onAPIFacebookLoginOk(final HashMap<String, String> fbData) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) return;
							// stato is "1" here (checked by APIFacebookLogin).
							socialLoginOk(fbData, null);
						}
					});
				}
			}

			@Override
			public void onAPIFacebookLoginError(String errMsg) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isAdded()) return;
							socialError();
						}
					});
				}
			}
		}).login(token);
	}

	// ------------------------------------------------------------------------------------------
	// Google

	private void doGoogleLogin() {
		// The ID token is requested for the server's client id. It is the token sent on to
		// APIGoogleLogin.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(getString(R.string.google_server_client_id))
				.build();
		Intent signInIntent = GoogleSignIn.getClient(getActivity(), gso).getSignInIntent();
		// Started from the fragment, so the result returns to this fragment's onActivityResult.
		startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
	}

	private void onGoogleSignInResult(Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			// Without an ID token there is nothing to send, so the login fails.
			if (account == null || account.getIdToken() == null || account.getIdToken().trim().length() == 0) {
				socialError();
				return;
			}
			// The account e-mail is kept for a server reply that has none.
			googleApiLogin(account.getIdToken(), account.getEmail());
		} catch (ApiException e) {
			// Also reached when the user cancels the sign-in.
			if (Constants.DEBUG) Log.d(TAG, "Google sign-in: " + e);
		}
	}

	private void googleApiLogin(final String token, final String accountEmail) {
		// The activity is captured here because getActivity may be null when the callbacks run.
		// isAdded still guards the views.
		final Activity activity = getActivity();
		if (activity == null) return;

		new APIGoogleLogin(activity, new APIGoogleLogin.APIGoogleLoginCallback() {
			// Both callbacks arrive on an OkHttp worker thread: views are touched only on the UI
			// thread.
			@Override
			public void onAPIGoogleLoginOk(final HashMap<String, String> result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						// APIGoogleLogin does not look at stato: the same rule as for Facebook is
						// applied here.
						if (result != null && "1".equals(result.get("stato"))) {
							socialLoginOk(result, accountEmail);
						} else {
							socialError();
						}
					}
				});
			}

			@Override
			public void onAPIGoogleLoginError(final String error) {
				if (Constants.DEBUG) Log.d(TAG, "APIGoogleLogin: " + error);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						socialError();
					}
				});
			}
		}).login(token);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Google request code is checked first. Every other result goes to the Facebook
		// callback manager, but only once it has been made.
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			onGoogleSignInResult(data);
		} else if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ------------------------------------------------------------------------------------------
	// After the login

	/**
	 * A social login reply holds the account's "email" and "password"; later calls
	 * (_getDatiIscrizione, _disableLogin, bookings) send them as for an e-mail login.
	 */
	private void socialLoginOk(HashMap<String, String> data, String fallbackEmail) {
		// The server's e-mail wins. The Google account e-mail is used only when the server sends
		// none, and Facebook passes no fallback.
		String un = data.get("email");
		if (un == null || un.trim().length() == 0) un = fallbackEmail;
		String pw = data.get("password");
		// Without any e-mail there is no username to store, so the login fails.
		if (un == null || un.trim().length() == 0) {
			socialError();
			return;
		}
		// A missing password is stored as empty, never null.
		loginOk(un.trim(), pw == null ? "" : pw.trim());
	}

	private void loginOk(String un, String pw) {
		// Username and password are stored before isLogged turns true, so code that sees the flag
		// finds the credentials.
		stateManager.setUsername(un);
		stateManager.setPassword(pw);
		stateManager.setIsLogged(true);
		goOn();
	}

	/**
	 * Goes on to where the screen was opened from: the tab's logged-in root (as its container
	 * chooses), or back to the showtimes and on to the seat map.
	 */
	private void goOn() {
		// fromOrari is checked first. A screen pushed from the showtimes returns there whatever
		// the other flags say.
		if (fromOrari) {
			// Back from the seat map returns to the showtimes, not to this screen.
			stateManager.getCurFragment().popFragment();
			MappaFragment mappaFragment = new MappaFragment();
			stateManager.getCurFragment().replaceFragment(mappaFragment, true);
		} else if (fromTickets) {
			// With a single cinema, the cinema list is skipped and the bookings open directly for
			// Constants.IdCinema.
			if (Constants.SingleCinema) {
				Fragment fragment = new MyPrenotazioniFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cinema", Constants.IdCinema);
				fragment.setArguments(bundle);
				stateManager.getCurFragment().replaceFragment(fragment, false);
			} else {
				stateManager.getCurFragment().replaceFragment(new TicketsFragment(), false);
			}
		} else if (fromWebtic) {
			stateManager.getCurFragment().replaceFragment(new WebticFragment(), false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Dialogs

	private void socialError() {
		// Social callbacks can arrive after the screen is gone. No dialog is built then, because
		// getString needs an attached fragment.
		if (!isAdded()) return;
		showMessage(getString(R.string.Errore), getString(R.string.LoginSocialErrore));
	}

	private void showMessage(String title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
				.setCancelable(false)
				.setTitle(title)
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The server could not be reached: Ok stays on the form, Retry sends the same request again.
	 */
	private void loadError(final Runnable retry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog is closed before retrying, so a retry that fails again opens
						// a fresh one.
						dialog.cancel();
						retry.run();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The callback exists only if Facebook login was started. Unregistering it stops the
		// LoginManager singleton from calling into a destroyed fragment.
		if (callbackManager != null) {
			LoginManager.getInstance().unregisterCallback(callbackManager);
		}
	}
}
