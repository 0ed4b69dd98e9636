package com.gardalio.helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A date picker opened on the int arguments "Year", "Month" (0-based) and "Day"; the chosen date
 * goes to the listener given.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * The framework recreates the fragment through this constructor. The listener is then null,
     * and the chosen date reaches no one.
     */
    public DatePickerDialogFragment() {
    }

    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setArguments() must be called before the dialog is shown; a missing key reads as 0.
        Bundle args = getArguments();
        return new DatePickerDialog(getActivity(), listener,
                args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
    }
}
