/*
 * Builds a month-and-year picker preset to a Calendar from the arguments, or to today, and reports
 * picks to the listener set before creation.
 */
package com.rallerex.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class MonthYearDatePickerDialogFragment extends DialogFragment {

	public static final String KEY_ACTUAL_DATE = "keyActualDate";

	private DatePickerDialog.OnDateSetListener mListener;

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle = getArguments();

		// Set date from actual date if possible
		Calendar c = Calendar.getInstance();

		if (bundle != null && bundle.containsKey(KEY_ACTUAL_DATE)) 

			c = (Calendar) bundle.getSerializable(KEY_ACTUAL_DATE);
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// The day is still passed so the dialog holds a full date, even though its column is
		// hidden next.
		int day = c.get(Calendar.DAY_OF_MONTH);

		MonthYearDatePickerDialog datePickerDialog = new MonthYearDatePickerDialog(
				getActivity(), mListener, year, month, day);
		// Runs before the dialog is returned and shown; if hiding fails, the day column simply
		// stays visible.
		datePickerDialog.disableDayPicker();
		return datePickerDialog;
	}

}
