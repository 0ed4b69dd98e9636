// Stand-in for suru's MonthYearPicker: an AlertDialog with a month picker (1 to 12, shown "01".."12")
// and a year picker (this year to ten years on), for a card's expiry.
package com.suru.myp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MonthYearPicker {
    private static final int YEARS_AHEAD = 10;

    private final Activity activity;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private AlertDialog dialog;

    public MonthYearPicker(Activity activity) {
        this.activity = activity;
    }

    /** Makes the dialog; either listener may be null (the button then only closes it). */
    public void build(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        monthPicker = new NumberPicker(activity);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = (i < 9 ? "0" : "") + (i + 1);
        }
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(months);
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        monthPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        yearPicker = new NumberPicker(activity);
        yearPicker.setMinValue(year);
        yearPicker.setMaxValue(year + YEARS_AHEAD);
        yearPicker.setValue(year);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .create();
    }

    public void show() {
        dialog.show();
    }

    /** The chosen month, 1 (January) to 12 (December). */
    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    /** The chosen year, four digits. */
    public int getSelectedYear() {
        return yearPicker.getValue();
    }
}
