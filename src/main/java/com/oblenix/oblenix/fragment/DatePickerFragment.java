/*
 * Date picker dialog that opens on a Calendar passed in its arguments. When a date is set, it
 * formats the date and hands it, together with the request code, to the host activity, which must
 * implement DatePickCallback. The pattern defaults to "dd MMMM yyyy", can be changed with
 * setFormat, and is kept across recreation through the saved state.
 */
package com.oblenix.oblenix.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.oblenix.oblenix.callback.DatePickCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private String format = "dd MMMM yyyy";
    private Calendar mCalendar;
    private int requestCode;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date passed in the arguments as the initial date in the picker
        this.mCalendar = (Calendar) getArguments().getSerializable("calendar");
        this.requestCode = getArguments().getInt("code");
        if (savedInstanceState != null) {
            // Restores a pattern set with setFormat before the dialog was recreated, keeping the
            // current value if none was saved.
            this.format = savedInstanceState.getString("format", this.format);
        }
        final Calendar c = this.mCalendar;

        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
        // is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("format", format);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Format the chosen date and hand it back to the hosting activity
        Calendar c = Calendar.getInstance();
        // The picker's month is also zero-based, so month 0 is January.
        c.set(year, month, day);
        // Locale.ENGLISH keeps month names in English whatever the device locale: day 5 and month
        // 0 format as "05 January" followed by the year.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        String formattedDate = dateFormat.format(c.getTime());
        Log.e("msg", formattedDate);
        ((DatePickCallback) getActivity()).onDatePickedCallback(requestCode, formattedDate);
    }
}
