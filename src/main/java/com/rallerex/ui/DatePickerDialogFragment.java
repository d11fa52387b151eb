/*
 * Shows a date picker dialog preset to a Calendar passed in the arguments, or to today, and
 * reports the picked date to a listener set beforehand.
 */
package com.rallerex.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

	public static final String KEY_ACTUAL_DATE = "keyActualDate";

	private DatePickerDialog.OnDateSetListener mListener;
	

	/**
	 * Must be called before the dialog is created, since the listener is handed to the dialog only
	 * in onCreateDialog.
	 */
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle bundle = this.getArguments();

		// Set date from actual date if possible
		Calendar c = Calendar.getInstance();

		if (bundle != null && bundle.containsKey(KEY_ACTUAL_DATE)) {

			c = (Calendar) bundle.getSerializable(KEY_ACTUAL_DATE);
		}

		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, which is the convention DatePickerDialog expects.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		return new DatePickerDialog(getActivity(), mListener, year,
				month, day);

	}

}
