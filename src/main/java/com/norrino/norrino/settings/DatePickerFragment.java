/*
 * Shows a date picker dialog that opens on today, keeps the picker's inner fields from taking
 * focus, and snaps any date later than the dialog's creation time back to today. The chosen date
 * is written into the given TextView as day/month/year, with day and month padded to two digits.
 */
package com.norrino.norrino.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	TextView date;
	boolean change;

	public DatePickerFragment() {
	}

	/**
	 * Stores the TextView that receives the result. With the no-argument constructor `date` stays
	 * null, so onDateSet sets no text.
	 */
	DatePickerFragment(TextView date, boolean change) {
		this.date = date;
		this.change = change;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		final int current_year = c.get(Calendar.YEAR);
		final int current_month = c.get(Calendar.MONTH);
		final int current_day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				current_year, current_month, current_day);
		// Reads the dialog's private "mDatePicker" field by reflection to reach its DatePicker, so
		// its focus behaviour and change listener can be set.
		Field mDatePickerField = null;
		try {
			mDatePickerField = dialog.getClass().getDeclaredField(
					"mDatePicker");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		mDatePickerField.setAccessible(true);
		DatePicker picker = null;
		try {
			picker = (DatePicker) mDatePickerField.get(dialog);
			// With descendant focus blocked, the picker's child fields cannot take focus, so dates
			// change only through the picker's own controls.
			picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Dates after today are reset to the current date
		picker.init(current_year, current_month, current_day,
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int month, int day) {
						Calendar newDate = Calendar.getInstance();
						newDate.set(year, month, day);
						// `c` holds the moment the dialog was built, and `newDate` keeps the
						// current time of day with the chosen date. Picking tomorrow makes
						// `newDate` later than `c`, so the picker is reset to today and `this`
						// listener stays attached.
						if (c.before(newDate)) {
							view.init(current_year, current_month, current_day,
									this);
						}
					}
				});
		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The picker's month is zero-based. Day 5 with month index 2 becomes "05" and "03" after
		// the shift and padding.
		month = month + 1;
		String month_str = month + "";
		if (month_str.length() == 1) {
			month_str = 0 + month_str;
		}
		String day_str = day + "";
		if (day_str.length() == 1) {
			day_str = 0 + day_str;
		}
		String year_str = year + "";
		if (date != null) {
			date.setText(day_str + "/" + month_str + "/" + year_str);
		}
		// Only this instance's field is set; the value passed to the constructor is not written
		// back.
		change = true;
	}
}
