/*
 * A date picker dialog for a card expiry date: its title shows a hint plus the selected month and
 * year and is rewritten on each change, and disableDayPicker hides the day column so only month
 * and year are chosen. The inner picker and its day column are found through the platform getter
 * or by reflection on private field names, depending on the API level.
 */
package com.rallerex.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.rallerex.main.R;
import com.rallerex.util.SkyUtil;

import java.lang.reflect.Field;

public class MonthYearDatePickerDialog extends DatePickerDialog {
	
	 private static final String LOG_TAG = MonthYearDatePickerDialog.class.getSimpleName();
	 Context context;
	
	public MonthYearDatePickerDialog(
			Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		
		this.context = context;
		setTitle(context.getString(R.string.payment_credit_card_expiration_date_hint) + " " + SkyUtil.formatCardExpirationDate(monthOfYear, year));

	}
	
    /**
     * The month is zero-based, as the picker reports it, and is passed to the formatter unchanged.
     */
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        setTitle(context.getString(R.string.payment_credit_card_expiration_date_hint) + " " + SkyUtil.formatCardExpirationDate(month, year));
    }	

	 @SuppressLint("NewApi")
	public DatePicker getDatePickerConsideringApi() throws CloneNotSupportedException, IllegalArgumentException, IllegalAccessException {
		  DatePicker datePicker = null;
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   datePicker = getDatePicker();
		  } else {
		            // Reads the direct superclass's private fields, so mDatePicker is found only
		            // while that superclass is DatePickerDialog; with no match, null is returned.
		            Field[] datePickerDialogFields = this.getClass().getSuperclass().getDeclaredFields();
		            for (Field datePickerDialogField : datePickerDialogFields) {
		                if (datePickerDialogField.getName().equals("mDatePicker")) {
		                    datePickerDialogField.setAccessible(true);
		                    datePicker = (DatePicker) datePickerDialogField.get(this);
		                }
		            }
		  }
		  return datePicker;
		 }

		 public void disableDayPicker() {
		  try {
			DatePicker datePicker = getDatePickerConsideringApi();
		   
			// Looks only at fields declared on the picker's own runtime class, by the name used
			// for the day column on each API level.
			Field f[] = datePicker.getClass().getDeclaredFields();
			for (Field field : f) {
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && field.getName().equals("mDayPicker"))
				   || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && field.getName().equals("mDaySpinner"))) {
			   field.setAccessible(true);
			   Object dayPicker = field.get(datePicker);
			   ((View) dayPicker).setVisibility(View.GONE);
		  }
			}
		  } catch (Exception e) {
		   // Any failure, including a null picker or a missing field, ends here and leaves the day
		   // column visible.
		   Log.w(LOG_TAG, "Day picker could not be hide");
		  }
		 }
	
	
}
