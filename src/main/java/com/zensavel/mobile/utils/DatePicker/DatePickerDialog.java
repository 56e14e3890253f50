package com.zensavel.mobile.utils.DatePicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker shown as a dialog fragment. The chosen date goes to the DateSetListener with a
 * zero-based month, as from android.app.DatePickerDialog.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    public interface DateSetListener {
        void onDateSet(DatePickerDialog view, int year, int month, int day);
    }

    private DateSetListener listener;
    private int year;
    private int month;
    private int day;
    private Calendar maxDate;

    public static DatePickerDialog newInstance(DateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    /**
     * Later days cannot be picked.
     */
    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, year, month, day);
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        // A dialog restored by the system after a configuration change has no listener.
        if (listener != null) {
            listener.onDateSet(this, year, month, day);
        }
    }
}
