/*
 * Shows one form that either creates a new account or edits an existing one, depending on the
 * "modifica" argument, and sends it to the server. onCreateView binds every field and fills them
 * from the "user" map in edit mode. It also wires the pickers: a date dialog that reports back
 * through onDateSet and updateData, and list dialogs that put a label in a TextView and a code in
 * sessoValue, provinciaValue or nazioneValue. The register button runs ValidateData, which stops
 * at the first failing rule and shows an alert. If every rule passes, registrazione builds one
 * parameter list and passes it to APIRegistrazione or APIRegistrazioneUpdate. Server replies lead
 * to alerts, an activation-mail request or a back press, and call failures end in loadError.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.DatePickerDialogFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIActivationEmail;
import com.gardalio.helper.api.APIRegistrazione;
import com.gardalio.helper.api.APIRegistrazioneUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnDateSetListener so that the DatePickerDialogFragment built with this fragment can
 * hand the picked date back through onDateSet, which stores it in mYear, mMonth and mDay.
 */
public class RegistratiFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    private EditText email1 = null;
    private EditText email2 = null;
    private EditText password1 = null;
    private EditText password2 = null;
    private EditText nome = null;
    private EditText cognome = null;
    /**
     * Shows the label picked from R.array.sesso. The user cannot type into it; only the list
     * dialog or the edit-mode prefill sets its text.
     */
    private TextView sesso = null;
    /**
     * Holds the entry of R.array.sessoValues at the same index as the shown label, and this code
     * is what gets posted as "sesso". It stays null until a pick or a prefill sets it.
     */
    private String sessoValue = null;
    private TextView data = null;
	private EditText luogo = null;
	private EditText indirizzo = null;
	private EditText civico = null;
	private EditText cap = null;
	/**
	 * Shows a label from R.array.province. It is set by the province dialog, by the nation
	 * dialog's reset, or by the prefill when the stored code is found.
	 */
	private TextView provincia = null;
    /**
     * Holds the matching entry of R.array.provinceValues and is posted as "provincia".
     * ValidateData rejects it while it is null or blank.
     */
    private String provinciaValue = null;
	private EditText citta = null;
	/**
	 * Shows a label from R.array.nazioni. Besides its own dialog, picking any province other than
	 * the first writes "Italia" here.
	 */
	private TextView nazione = null;
    /**
     * Holds the matching entry of R.array.nazioniValues, or "IT" when a province pick sets it. It
     * is posted as "nazione" and must be non-blank to pass validation.
     */
    private String nazioneValue = null;

	/**
	 * cons1 is one checkbox that must be ticked for a new account. cons2 and cons3 are two-button
	 * groups. Only their ok buttons decide the posted "1" or "0"; the ko buttons matter only to
	 * the check that some answer was given.
	 */
	private CheckBox cons1 = null;
	private RadioGroup cons2 = null;
	private RadioButton cons2ok = null;
	private RadioButton cons2ko = null;
	private RadioGroup cons3 = null;
	private RadioButton cons3ok = null;
	private RadioButton cons3ko = null;
    /**
     * The outer scroll view. Validation scrolls it to the top for the date, province and nation
     * errors, and its touch listener gives back scroll interception taken by the consent texts.
     */
    private ScrollView scroll = null;

    /**
     * Prefill data passed as the "user" argument. It is read only in edit mode, with keys such as
     * "password", "nome", "datanascita", "provincia" and "nazione".
     */
    private HashMap<String,String> user = null;

    /**
     * True when the arguments carry "modifica". It switches the header text, the prefill, the
     * hidden views, which validation steps run and which API registrazione calls.
     */
    private Boolean fromModifica = false;

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * The date the picker opens on, with the month 0-based as Calendar and DatePicker use it. It
     * is seeded in onCreateView and replaced by onDateSet.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Kept after inflation. The views are looked up once in onCreateView and their references are
     * held in the fields above.
     */
    private View rootView;
    /**
     * Taken from the application object in onCreateView. It supplies the logged-in username in
     * edit mode and the current fragment whose child manager shows the date dialog.
     */
    private MyStateManager stateManager;
    private ActionBar actionBar;

    public RegistratiFragment() {
        // Empty constructor required for fragment subclasses
    }

	/**
	 * Builds the whole form in one pass. It inflates the layout, reads the arguments, binds views,
	 * fills them in edit mode and installs every listener. In edit mode the "user" map is read
	 * directly, so it must be supplied together with "modifica".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_registrazione, container, false );

        // Clears this fragment's menu request and has the activity rebuild its options menu, so no
        // items remain on this screen.
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Locks the host activity to portrait while this form is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The cast to HashMap<String,String> is unchecked, so the "user" argument must have been
        // stored as such a map. Without arguments the fragment stays in new-account mode with user
        // null.
        if( getArguments() != null ) {
            fromModifica = getArguments().getBoolean("modifica",false);
            user = (HashMap<String, String>) getArguments().getSerializable("user");
        }

        // Hide the soft keyboard when touching outside the edit fields
        setupUI(rootView.findViewById(R.id.scrollview));

        // The application object must be a DataManager, or this cast throws.
        stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();

        scroll = (ScrollView)rootView.findViewById(R.id.scrollview);

        TextView begin = (TextView)rootView.findViewById(R.id.begin);
        // The header text differs by mode; the form and button are otherwise shared.
        if( !fromModifica )
            begin.setText(getString(R.string.NonIscritto));
        else
            begin.setText(getString(R.string.ModificaIscrizione));

        TextView descr = (TextView)rootView.findViewById(R.id.descr);
        // Wraps every "WEBtic" in the string in bold tags before rendering it as HTML. Edit mode
        // hides the description entirely.
        if( !fromModifica )
            descr.setText(Html.fromHtml(getString(R.string.NonIscritto2).replace("WEBtic","<b>WEBtic</b>")));
        else
            descr.setVisibility(View.GONE);

        // Each cast must match the view type in fragment_registrazione. sesso, data, provincia and
        // nazione are plain TextViews filled by dialogs, not by typing.
        email1 = (EditText)rootView.findViewById(R.id.email);
        email2 = (EditText)rootView.findViewById(R.id.email2);
        password1 = (EditText)rootView.findViewById(R.id.password);
        password2 = (EditText)rootView.findViewById(R.id.password2);
        nome = (EditText)rootView.findViewById(R.id.nome);
        cognome = (EditText)rootView.findViewById(R.id.cognome);
        sesso = (TextView)rootView.findViewById(R.id.sesso);
        data = (TextView)rootView.findViewById(R.id.datanascita);
		luogo = (EditText)rootView.findViewById(R.id.luogonascita);
		indirizzo = (EditText)rootView.findViewById(R.id.indirizzo);
		civico = (EditText)rootView.findViewById(R.id.civico);
		cap = (EditText)rootView.findViewById(R.id.cap);
		provincia = (TextView)rootView.findViewById(R.id.provincia);
		citta = (EditText)rootView.findViewById(R.id.citta);
		nazione = (TextView)rootView.findViewById(R.id.nazione);
		cons1 = (CheckBox)rootView.findViewById(R.id.cons1check);
		cons2 = (RadioGroup)rootView.findViewById(R.id.radio2);
		cons2ok = (RadioButton)rootView.findViewById(R.id.radio2ok);
		cons2ko = (RadioButton)rootView.findViewById(R.id.radio2ko);
		cons3 = (RadioGroup)rootView.findViewById(R.id.radio3);
		cons3ok = (RadioButton)rootView.findViewById(R.id.radio3ok);
		cons3ko = (RadioButton)rootView.findViewById(R.id.radio3ko);

        // In edit mode a missing "sesso" or "datanascita" leaves its field empty, for validation
        // to ask for it.
        if( fromModifica ) {
            // The username from the state manager is shown and disabled. In edit mode ValidateData
            // skips the e-mail checks and email2 is hidden, yet this text is still posted as
            // "email".
            email1.setText(stateManager.getUsername());
            email1.setEnabled(false);
            email1.setBackgroundColor(getResources().getColor(R.color.lightgrey_bg));
            // The stored password fills both boxes, so the equality check passes unless the user
            // changes only one of them.
            password1.setText(user.get("password"));
            password2.setText(user.get("password"));
            nome.setText(user.get("nome"));
            cognome.setText(user.get("cognome"));
            // Only "M" shows Maschio; any other non-null value shows Femmina, while sessoValue
            // keeps the raw stored value either way.
            if( user.get("sesso") != null ) sesso.setText(getString(user.get("sesso").equals("M")?R.string.Maschio:R.string.Femmina));
            sessoValue = user.get("sesso");
            // A date that is not exactly 8 characters leaves the text empty and opens the picker
            // on today, the same as new-account mode.
            if( user.get("datanascita") == null || user.get("datanascita").length()!=8 ) {
                // default date
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // Shown as dd-MM-yyyy, the same layout updateData writes, so "19850317" appears as
                // "17-03-1985".
                data.setText(
                        user.get("datanascita").substring(6,8) + "-"
                                +user.get("datanascita").substring(4,6) + "-"
                                +user.get("datanascita").substring(0,4) );
                // At length 8 the value must be all digits, since parseInt throws on anything
                // else.
                mYear = Integer.parseInt(user.get("datanascita").substring(0,4));
                // The stored birth date is read as yyyyMMdd, so "19850317" gives year 1985, month
                // 03 (mMonth 2, 0-based as the picker's) and day 17; positions 0-4, 4-6 and 6-8
                // must stay in step with that layout.
                mMonth = Integer.parseInt(user.get("datanascita").substring(4,6)) - 1;
                mDay = Integer.parseInt(user.get("datanascita").substring(6,8));
            }
            luogo.setText(user.get("luogonascita"));
            indirizzo.setText(user.get("indirizzo"));
            civico.setText(user.get("ncivico"));
            cap.setText(user.get("cap"));
            citta.setText(user.get("citta"));
            // The province arrays are parallel: the index of the stored code in provinceValues
            // picks the label in province. If no code matches, both the label and provinciaValue
            // stay unset and validation will ask for a province.
            String[] p = getActivity().getResources().getStringArray(R.array.province);
            String[] pValues = getActivity().getResources().getStringArray(R.array.provinceValues);
            for( int i=0;i<pValues.length;i++ ) {
                if( pValues[i].equals(user.get("provincia")) ) {
                    provincia.setText(p[i]);
                    provinciaValue = user.get("provincia");
                    break;
                }
            }
            // The nation arrays are matched the same way: the first equal code picks the label,
            // and no match leaves nazioneValue null.
            String[] n = getActivity().getResources().getStringArray(R.array.nazioni);
            String[] nValues = getActivity().getResources().getStringArray(R.array.nazioniValues);
            for( int i=0;i<nValues.length;i++ ) {
                if( nValues[i].equals(user.get("nazione")) ) {
                    nazione.setText(n[i]);
                    nazioneValue = user.get("nazione");
                    break;
                }
            }
        } else {
            // default date
            final Calendar c = Calendar.getInstance();
            // In new-account mode the date text starts empty, and the picker opens on today until
            // a date is chosen.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // Passes the current mYear, mMonth and mDay as "Year", "Month" and "Day", and the dialog
        // reports back to onDateSet on this fragment. It is shown on the child fragment manager of
        // stateManager's current fragment. Any exception while building or showing it is caught
        // and ignored, so the tap has no effect.
        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle args = new Bundle();
                    args.putInt("Year", mYear);
                    args.putInt("Month", mMonth);
                    args.putInt("Day", mDay);
                    DialogFragment newFragment = new DatePickerDialogFragment(RegistratiFragment.this);
                    newFragment.setArguments(args);
                    newFragment.show(stateManager.getCurFragment().getChildFragmentManager(), "fragment_date_picker");
                } catch( Exception me ) {}
            }
        });

        // Picks from R.array.sesso. The tapped index selects both the label and the
        // R.array.sessoValues entry, so the two arrays must keep the same length and order.
        sesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliSesso))
                        .setItems(R.array.sesso, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Resources resources = getResources();
                                final String[] sArray = resources.getStringArray(R.array.sesso);
                                final String[] svArray = resources.getStringArray(R.array.sessoValues);
                                sesso.setText(sArray[which]);
                                sessoValue = svArray[which];
                            }
                        });
                builder.create();
                builder.show();
            }
        });

        // Picking any entry but the first also sets the nation to "Italia" with code "IT"; index 0
        // leaves the nation unchanged. For example, which 3 stores provinceValues[3] and sets
        // nazioneValue to "IT".
        provincia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.ScegliProvincia))
                        .setItems(R.array.province, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Resources resources = getResources();
                                final String[] pArray = resources.getStringArray(R.array.province);
                                final String[] pvArray = resources.getStringArray(R.array.provinceValues);
                                provincia.setText(pArray[which]);
                                provinciaValue = pvArray[which];
                                if( which > 0 ) {
                                    nazione.setText("Italia");
                                    nazioneValue = "IT";
                                }
                            }
                        });
                builder.create();
                builder.show();
            }
        });

		// A nation whose code is not "IT" resets the province to the first entry of both province
		// arrays, unless provinciaValue is already "00". Picking "IT" keeps the current province.
		// The nation label and code are set after that reset. Any exception in the handler is
		// caught and ignored.
		nazione.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.ScegliNazione))
						.setItems(R.array.nazioni, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                try {
                                    final Resources resources = getResources();
                                    final String[] nArray = resources.getStringArray(R.array.nazioni);
                                    final String[] nvArray = resources.getStringArray(R.array.nazioniValues);
                                    if (!nvArray[which].equals("IT") && !"00".equals(provinciaValue)) {
                                        final String[] pArray = resources.getStringArray(R.array.province);
                                        final String[] pvArray = resources.getStringArray(R.array.provinceValues);
                                        provincia.setText(pArray[0]);
                                        provinciaValue = pvArray[0];
                                    }
                                    nazione.setText(nArray[which]);
                                    nazioneValue = nvArray[which];
                                } catch( Exception me ) {
                                }
							}
						});
				builder.create();
				builder.show();
			}
		});

        // Lets each consent text scroll its own content by dragging. The touch listeners below
        // keep the outer scroll view from taking those drags.
        final TextView cons1txt = (TextView)rootView.findViewById(R.id.consenso1txt);
        cons1txt.setMovementMethod(new ScrollingMovementMethod());
        final TextView cons2txt = (TextView)rootView.findViewById(R.id.consenso2txt);
        cons2txt.setMovementMethod(new ScrollingMovementMethod());
        final TextView cons3txt = (TextView)rootView.findViewById(R.id.consenso3txt);
        cons3txt.setMovementMethod(new ScrollingMovementMethod());

        if( fromModifica ) {
            // Edit mode hides the e-mail confirmation and all consent views, and ValidateData
            // skips their checks in the same mode.
            email2.setVisibility(View.GONE);

            cons1.setVisibility(View.GONE);
            cons2.setVisibility(View.GONE);
            cons3.setVisibility(View.GONE);

            cons1txt.setVisibility(View.GONE);
            cons2txt.setVisibility(View.GONE);
            cons3txt.setVisibility(View.GONE);
        }

        // A touch on the outer scroll view clears the intercept block that a consent text set on
        // its parent. Returning false leaves the scroll view's own handling of the touch in place.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                cons1txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons2txt.getParent().requestDisallowInterceptTouchEvent(false);
                cons3txt.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // While a consent text is touched, its parent is told not to intercept, so a drag scrolls
        // the text instead of the page. The scroll view's listener above clears the flag again.
        cons1txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        cons2txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        cons3txt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

		// Opens PopupFragment as a dialog on the fragment manager, in a new transaction.
		ImageButton privacyBtn = (ImageButton)rootView.findViewById(R.id.privacyBtn);
		privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new PopupFragment();
                dialog.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });

        // Sends data only when ValidateData returns true. On failure ValidateData has already
        // shown its own alert.
        Button registrati = (Button)rootView.findViewById(R.id.registratiBtn);
        registrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( ValidateData() )
                    registrazione();
            }
        });

        return rootView;
	}

    /**
     * Runs after onCreateView, and the host must be an AppCompatActivity for the cast. It swaps
     * the title for the logo layout on a WebticBlack background and hides the up arrow, the title
     * and the icon, which becomes a transparent drawable.
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_logowebtic);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.WebticBlack)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }
    }

    /**
     * Builds one parameter list for both modes from trimmed texts and the stored codes. It then
     * calls APIRegistrazione.didRegistrazione for a new account or
     * APIRegistrazioneUpdate.didModifica in edit mode. It is called only after ValidateData
     * returns true, so the province and nation codes are non-blank here.
     */
    private void registrazione() {
        // A consent posts "1" only when its ok button is checked, and "0" otherwise. In edit mode
        // the hidden buttons still decide these values.
        String consenso2 = "0";
        if( cons2ok.isChecked() ) consenso2 = "1";
        String consenso3 = "0";
        if( cons3ok.isChecked() ) consenso3 = "1";

        // Posts "0" unless Constants.SingleCinema is set, in which case Constants.IdCinema is
        // posted.
        String idcinema = "0";
        if( Constants.SingleCinema ) idcinema = Constants.IdCinema;

        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("idcinema", idcinema));
        postParameters.add(new BasicNameValuePair("nome", nome.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("cognome", cognome.getText().toString().trim()));
        // The date is posted as the shown dd-MM-yyyy text, not in the yyyyMMdd form read from the
        // "user" map.
        postParameters.add(new BasicNameValuePair("data_nascita", data.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("luogo_nascita", luogo.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("sesso", sessoValue));
        postParameters.add(new BasicNameValuePair("indirizzo", indirizzo.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("ncivico", civico.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("cap", cap.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("citta", citta.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("provincia", provinciaValue));
        postParameters.add(new BasicNameValuePair("nazione", nazioneValue));
        postParameters.add(new BasicNameValuePair("email", email1.getText().toString().trim()));
        // The password is trimmed, matching the trimmed lengths that ValidateData checked.
        postParameters.add(new BasicNameValuePair("pwd",password1.getText().toString().trim()));
        postParameters.add(new BasicNameValuePair("cons_indmer",consenso2));
        postParameters.add(new BasicNameValuePair("cons_procom",consenso3));
        postParameters.add(new BasicNameValuePair("canale",Constants.RegistrationCanale));

        // A new account is posted once per valid tap. The callbacks below decide what the user
        // sees next.
        if( !fromModifica )
            new APIRegistrazione(getActivity(), new APIRegistrazione.APIRegistrazioneCallback() {

                @Override
                public void onAPIRegistrazioneOk(String risposta) {
                    if( Constants.DEBUG )
                        Log.d("RegistrazioneOk",risposta);
                    // Replies are compared as text, ignoring case. "0" shows RegMsg0 and, on OK,
                    // asks for the activation mail silently. "1" shows RegMsg1 and goes back. "10"
                    // asks for the activation mail with feedback. Any other reply shows the
                    // generic server error and leaves the form open.
                    if( risposta.equalsIgnoreCase("0") ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg0))
                                .setCancelable(false)
                                .setTitle(getString(R.string.RegObj0))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The silent request presses Back itself once the mail
                                        // call succeeds, so this button only closes the dialog.
                                        emailActivationRequestSilent();
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else
                    if( risposta.equalsIgnoreCase("1") ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMsg1))
                                .setCancelable(false)
                                .setTitle(getString(R.string.RegObj1))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Closes the dialog, then leaves the form by simulating
                                        // Back.
                                        getActivity().onBackPressed();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else
                    if( risposta.equalsIgnoreCase("10") ) {
                        // resend the activation e-mail
                        emailActivationRequest();
                    } else
                        loadError();
                }

                // Builds the alert on the main thread through runOnUiThread, whatever thread the
                // callback runs on. It does nothing once the fragment is detached and getActivity
                // returns null.
                @Override
                public void onAPIRegistrazioneError(String error) {
                    if( Constants.DEBUG )
                        Log.d("APIRegistrazione", "Error: " + error);
                    if( getActivity()!=null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }

            }).didRegistrazione(postParameters);
        else
            new APIRegistrazioneUpdate(getActivity(), new APIRegistrazioneUpdate.APIRegistrazioneUpdateCallback() {
                @Override
                public void onAPIRegistrazioneUpdateOk(String risposta) {
                    // Only an exact "1" counts as a saved change and leads back. Any other reply
                    // shows RegModError and keeps the form open for another try.
                    if( risposta.equals("1") ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegMod))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Conferma))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        getActivity().onBackPressed();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else {
                        // The failure alert only closes itself, so the edited values stay in the
                        // form.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.RegModError))
                                .setCancelable(false)
                                .setTitle(getString(R.string.Errore))
                                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                }

                @Override
                public void onAPIRegistrazioneUpdateError(String error) {
                    // The error text is logged only in debug builds; the user always sees the
                    // generic ServerError alert.
                    if( Constants.DEBUG )
                        Log.d("APIRegistrazioneUpdate","Error: "+error);
                    if( getActivity()!=null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            }).didModifica(postParameters);
    }

    /**
     * Asks for the activation mail for the trimmed email1 text and reports the outcome. The reply
     * is compared with one fixed message: a match shows the EmailAttivazione string, and anything
     * else is rendered as HTML. In both cases OK closes the dialog and goes back.
     */
    private void emailActivationRequest() {
        String email = email1.getText().toString().trim();

        new APIActivationEmail( getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String message) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if( message.equals("Email richiesta attivazione inviata correttamente") ) {
                    builder.setMessage(getString(R.string.EmailAttivazione))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Attenzione))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();
                                }
                            });
                } else {
                    // The server's own text is shown here, parsed with Html.fromHtml so markup in
                    // it is rendered.
                    builder.setMessage(Html.fromHtml(message))
                            .setCancelable(false)
                            .setTitle(getString(R.string.Attenzione))
                            .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();
                                }
                            });
                }

                AlertDialog alert11 = builder.create();
                alert11.show();
            }

            // The same main-thread and detached guards as the registration error path apply.
            @Override
            public void onAPIActivationEmailError(String error) {
                if( Constants.DEBUG )
                    Log.d("Login", "onAPIActivationEmailError");
                if( getActivity()!=null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).sendEmail(email);
    }

    /**
     * Makes the same request as emailActivationRequest but shows nothing on success: it presses
     * Back if the fragment is still attached. Errors still show loadError.
     */
    private void emailActivationRequestSilent() {
        String email = email1.getText().toString().trim();

        new APIActivationEmail( getActivity(), new APIActivationEmail.APIActivationEmailCallback() {
            @Override
            public void onAPIActivationEmailOk(String message) {
                if( getActivity()!=null )
                    getActivity().onBackPressed();
            }

            @Override
            public void onAPIActivationEmailError(String error) {
                if( Constants.DEBUG )
                    Log.d("Login", "onAPIActivationEmailError");
                if( getActivity()!=null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError();
                        }
                    });
                }
            }
        }).sendEmail(email);
    }

    /**
     * Walks the view tree depth-first from the given view. Each view that is not an EditText gets
     * a listener that hides the keyboard and returns false, so the touch still reaches the view.
     * EditTexts are left alone, so tapping one keeps the keyboard up.
     */
    public void setupUI( View view ) {
        // Hide the soft keyboard when a view other than an EditText is touched
        if( !(view instanceof EditText) ){
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }

        // Only ViewGroups have children, so the recursion ends at leaf views.
        if( view instanceof ViewGroup ) {
            for( int i = 0; i < ((ViewGroup) view).getChildCount(); i ++ ) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard using the focused view's window token. When nothing has focus there is no
     * token, so it does nothing.
     */
    private void hideKeyb() {
        // Hide the keyboard if it is displayed
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if( focus != null )
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Shows the non-cancelable ServerError alert. OK only closes it, so the form stays filled for
     * a retry.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // updates the date we display in the TextView
    private void updateData() {
        // Pads day and month to two digits and prints the year as is. For example, mDay 5, mMonth
        // 2 and mYear 1985 give "05-03-1985".
        data.setText(new StringBuilder()
                        // Month is 0 based so add 1
                        .append(mDay<10?"0"+mDay:mDay).append("-").append(((mMonth + 1)<10)?"0"+(mMonth+1):(mMonth+1)).append(
                                "-").append(mYear)
        );
    }

    /**
     * Checks the fields in form order and returns false at the first failure, after an alert whose
     * OK focuses that field or scrolls to the top for dialog-filled fields. It returns true only
     * when every check passes. Lengths are measured on trimmed text, so a field of spaces counts
     * as empty.
     */
    public Boolean ValidateData() {

        if( !fromModifica ) {

            Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email1.getText().toString().trim());
            if( !matcher.matches() ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                email1.requestFocus();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                return false;
            }

            if( !email1.getText().toString().trim().equalsIgnoreCase(email2.getText().toString().trim()) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegEmail2))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                email1.requestFocus();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                return false;
            }

        }

        // The password must be 2 to 16 characters after trimming, so "a" and any 17-character text
        // fail.
        if( !((password1.getText().toString().trim().length() >= 2) && (password1.getText().toString().trim().length() <= 16)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegPass))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            password1.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        } else
        if( !password1.getText().toString().trim().equals(password2.getText().toString().trim()) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegPass2))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            password1.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }

        // nome must be 1 to 50 characters after trimming.
        if( !((nome.getText().toString().trim().length() >= 1) && (nome.getText().toString().trim().length() <= 50)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNome))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            nome.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // cognome must be 1 to 50 characters after trimming.
        if( !((cognome.getText().toString().trim().length() >= 1) && (cognome.getText().toString().trim().length() <= 50)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCognome))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            cognome.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // Checks the shown label, not sessoValue. The dialog and the prefill set the label only
        // together with a value.
        if( !(sesso.getText().toString().trim().length() >= 1) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegSesso))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            sesso.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // Empty until a date is picked or prefilled, and there is no range check, so today's date
        // passes. OK scrolls to the top instead of focusing the TextView.
        if( !(data.getText().toString().trim().length() >= 1) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegData))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }

        // The luogo text must be 1 to 100 characters after trimming.
        if( !((luogo.getText().toString().trim().length() >= 1) && (luogo.getText().toString().trim().length() <= 100)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegLuogo))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            luogo.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // The indirizzo text must be 1 to 100 characters after trimming.
        if( !((indirizzo.getText().toString().trim().length() >= 1) && (indirizzo.getText().toString().trim().length() <= 100)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegIndirizzo))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            indirizzo.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // The civico text must be 1 to 20 characters, with no check on the kind of characters.
        if( !((civico.getText().toString().trim().length() >= 1) && (civico.getText().toString().trim().length() <= 20)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCivico))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            civico.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // The cap text must be 1 to 20 characters; it is not checked for digits.
        if( !((cap.getText().toString().trim().length() >= 1) && (cap.getText().toString().trim().length() <= 20)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCap))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            cap.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // Checks the code rather than the label. The code comes from the province dialog, from a
        // prefill match or from the reset in the nation dialog.
        if( !((provinciaValue != null) && (provinciaValue.trim().length() >= 1)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegProvincia))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // The citta text must be 1 to 100 characters after trimming.
        if( !((citta.getText().toString().trim().length() >= 1) && (citta.getText().toString().trim().length() <= 100)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegCitta))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            citta.requestFocus();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        }
        // Checks the nation code, which a province pick may have set to "IT" without the nation
        // dialog being used.
        if( !((nazioneValue != null) && (nazioneValue.trim().length() >= 1)) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.RegNazione))
                    .setCancelable(false)
                    .setTitle(getString(R.string.Errore))
                    .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            scroll.scrollTo(0, 0);
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
            return false;
        } else

        if( !fromModifica ) {
            // Consents are checked for new accounts only. cons1 must be ticked, and each radio
            // pair needs an answer; either answer passes these checks.
            if( !cons1.isChecked() ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons1))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                return false;
            }
            if( !cons2ok.isChecked() && !cons2ko.isChecked() ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons2))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                return false;
            }
            if( !cons3ok.isChecked() && !cons3ko.isChecked() ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.RegCons3))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
                return false;
            }
        }

        // Reached only when no check above has shown an alert.
        return true;
    }

    /**
     * Called by the date dialog with a 0-based month, which is stored as is. updateData then
     * writes the text that ValidateData and registrazione read.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
        updateData();
    }

    /**
     * Only calls the base class; resuming adds no refresh of the form.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes every result to the base class; this fragment starts no activity for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only calls the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Only calls the base class; no API call is cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the base state is saved. sessoValue, provinciaValue, nazioneValue and the picker date
     * are not written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
