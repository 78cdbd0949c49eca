/*
 * Shows a date picker dialog that starts at the date held in one text view and writes the chosen
 * date back to it as zero-padded MM-dd-yyyy. Opening the dialog reads both text views to find the
 * start date, and reflection reaches the dialog's inner picker to stop it moving before that
 * start. Confirming a date also rewrites the time view with the current time when the chosen day
 * is today and the shown time is already past.
 */
package com.norrino.norrino.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.norrino.norrino.utility.UtilityFunctions;

import java.lang.reflect.Field;
import java.util.Calendar;

class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	/**
	 * Both views are read to seed the dialog and written back by onDateSet.
	 */
	TextView date;
	TextView time;
	public DatePickerFragment(TextView date,TextView time){
		this.date = date;
		this.time = time;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int current_year;
		int current_month;
		int current_day;
	    Calendar c = Calendar.getInstance();
	    // The timestamp string is parsed as seconds and multiplied by 1000, because Calendar takes
	    // milliseconds.
	    c.setTimeInMillis(Long.parseLong(UtilityFunctions.getTimestamp(date.getText().toString(), time.getText().toString()))*1000);
	    current_year = c.get(Calendar.YEAR);
	    current_month = c.get(Calendar.MONTH);
	    current_day = c.get(Calendar.DATE);
	    
		DatePickerDialog dialog= new DatePickerDialog(getActivity(), this,current_year,current_month,current_day);
		
		Field mDatePickerField = null;
		try {
			// The dialog's own picker widget is reached through its declared mDatePicker field, so
			// that it can be re-initialised with a listener below.
			mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
		} 
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		mDatePickerField.setAccessible(true);
		DatePicker picker = null;
		try {
			picker = (DatePicker) mDatePickerField.get(dialog);
			// Blocking descendant focus keeps the picker's child views from taking focus.
			picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		picker.init(current_year, current_month, current_day, new DatePicker.OnDateChangedListener() {
		    public void onDateChanged(DatePicker view, int year, int month, int day) {
		        Calendar newDate = Calendar.getInstance();
		        newDate.set(year, month, day);
		        // This compares full instants, time of day included; any date earlier than the
		        // start snaps the picker back to the start date.
		        if (c.after(newDate)) {
		            view.init(current_year, current_month, current_day, this);
		        }
		    }
		});
		return dialog;
	}
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Month arrives zero-based, so month 0 and day 5 of 2015 give "01-05-2015".
		String month_str=""+(month+1);
		if(month_str.length()==1){
			month_str = "0"+month_str;
		}
		String day_str=""+day;
		if(day_str.length()==1){
			day_str = "0"+day_str;
		}
		String year_str = ""+year;
		date.setText(month_str+"-"+day_str+"-"+year_str);
		//Current
	    Calendar c = Calendar.getInstance();
	    String  current_year = ""+c.get(Calendar.YEAR);
	    String  current_month = ""+(c.get(Calendar.MONTH)+1);
	    if(current_month.length()==1){
	    	current_month = "0"+current_month;
	    }
	    String  current_day = ""+c.get(Calendar.DATE);
	    if(current_day.length()==1){
	    	current_day = "0"+current_day;
	    }
	    
		int current_hour = c.get(Calendar.HOUR_OF_DAY);
		String  current_hour_str = ""+current_hour;
	    if(current_hour_str.length()==1){
	    	current_hour_str = "0"+current_hour_str;
	    }
		int current_min = c.get(Calendar.MINUTE);	
		String  current_min_str = ""+current_min;
	    if(current_min_str.length()==1){
	    	current_min_str = "0"+current_min_str;
	    }
	    
		// The time text must be "HH:mm": the first two characters are the hour and everything
		// after the colon is the minutes.
		String picker_time = (String) time.getText();
		int picker_hour = Integer.parseInt(picker_time.substring(0, 2));
		int picker_min = Integer.parseInt(picker_time.substring(3));
		String picker_date = (String)(month_str+"-"+day_str+"-"+year_str);
		String current_date = (String)(current_month+"-"+current_day+"-"+current_year);
		
		// For example, choosing today while the view shows "09:30" at 10:15 sets it to "10:15".
		if(picker_date.equals(current_date)){
			
			if(picker_hour<current_hour){
				time.setText(current_hour_str+":"+current_min_str);
			}
			else if(picker_hour==current_hour && picker_min<current_min){
				time.setText(current_hour_str+":"+current_min_str);
			}
		}
	}
}
