/*
 * Shows a date picker dialog that opens on today's date and writes the chosen date into a TextView
 * as MM-DD-YYYY. The TextView comes from the one-argument constructor. onCreateDialog reads the
 * dialog's inner DatePicker through reflection and stops its child views from taking focus.
 * onDateSet then formats the picked values.
 */
package com.norrino.norrino;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
	
	/**
	 * Target for the formatted date; it is set only by the one-argument constructor and stays null
	 * otherwise.
	 */
	TextView date;
	
	/**
	 * With this constructor date stays null, so onDateSet formats the date but writes it nowhere.
	 */
	public DatePickerFragment() {
	}

	public DatePickerFragment(TextView date){
		this.date = date;
	}
	
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Calendar.MONTH is zero-based (0 is January), which is the same convention
		// DatePickerDialog takes, so the value is passed on unchanged.
		Calendar c = Calendar.getInstance();
		int current_year = c.get(Calendar.YEAR);
		int current_month = c.get(Calendar.MONTH);
		int current_day = c.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, current_year, current_month, current_day);
		
		Field mDatePickerField = null;
	    try {
	        // getDeclaredField looks only at fields declared directly on the dialog's runtime
	        // class, looked up by the name "mDatePicker".
	        mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
	    } catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    }

	    // Setting the Accessible Flag true
	    mDatePickerField.setAccessible(true);

	    // Getting the value of the field mDatePicker from the DatePickerDialog
	    try {
	        // Get the value of mDatePickerField
	        DatePicker datePcker = (DatePicker) mDatePickerField.get(dialog);
	        // Blocking descendant focus keeps the picker's inner fields from being focused for
	        // typing, so a date can only be picked through the picker itself.
	        datePcker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

	    } catch (IllegalArgumentException | IllegalAccessException e) {
	        e.printStackTrace();
	    }
		
		
		return dialog;
		
		
	}
	
	

	
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// One is added because month arrives zero-based, and single digits get a leading zero:
		// month 2 becomes "3" and then "03".
		String month_str = new StringBuilder().append(month+1).toString();
		if(month_str.length() == 1){
			month_str = new StringBuilder().append("0").append(month_str).toString();	
		}
		String day_str = new StringBuilder().append(day).toString();
		if(day_str.length() == 1){
			day_str = new StringBuilder().append("0").append(day_str).toString();
		}
		String year_str = new StringBuilder().append(year).toString();
		
		if (date != null) {
			// For example, month 2 and day 7 give "03-07-" followed by the four-digit year.
			date.setText(new StringBuilder().append(month_str).append("-").append(day_str).append("-").append(year_str).toString());
		}
		
	
		
	
		
	}
	
	

}
