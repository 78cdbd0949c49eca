/*
 * Time-picking dialog tied to two text views, one showing a date and one showing a time. On
 * creation it turns the shown date and time into a seconds timestamp and starts a 24-hour picker
 * at that hour and minute. When the user confirms, it writes the picked time back as zero-padded
 * "HH:mm". If the shown date is today and the picked time is not later than now, it writes the
 * current time instead.
 */
package com.norrino.norrino.calendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrino.norrino.utility.UtilityFunctions;

import java.lang.reflect.Field;
import java.util.Calendar;

class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	TextView time;
	TextView date;

	public TimePickerFragment(TextView time, TextView date) {

		this.time = time;
		this.date = date;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Start the picker at the date and time currently shown
		final Calendar c = Calendar.getInstance();

		// getTimestamp yields seconds as a string, so it is scaled by 1000 to the milliseconds
		// Calendar expects.
		c.setTimeInMillis(Long.parseLong(UtilityFunctions.getTimestamp(date.getText().toString(), time.getText()
				.toString())) * 1000);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, min, true);
		Field mTimeField = null;
		try {
			// Reads the dialog's private picker through reflection so that focus on its child
			// views can be blocked, which keeps the hour and minute fields from being edited as
			// text.
			mTimeField = dialog.getClass().getDeclaredField("mTimePicker");
		} catch(NoSuchFieldException e) {
			e.printStackTrace();
		}
		mTimeField.setAccessible(true);
		try {
			TimePicker pk = (TimePicker) mTimeField.get(dialog);
			pk.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		}

		return dialog;
	}

	public void onTimeChanged(TimePicker timePicker, int hour, int min) {

	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int min) {

		Calendar c = Calendar.getInstance();
		String current_year = c.get(Calendar.YEAR) + "";
		String current_month = (c.get(Calendar.MONTH) + 1) + "";
		// Each part is padded to two digits, so a month of 3 becomes "03" and a minute of 5
		// becomes "05".
		if(current_month.length() == 1)
			current_month = "0" + current_month;
		String current_day = c.get(Calendar.DAY_OF_MONTH) + "";
		if(current_day.length() == 1)
			current_day = "0" + current_day;
		String current_hour = c.get(Calendar.HOUR_OF_DAY) + "";
		if(current_hour.length() == 1)
			current_hour = "0" + current_hour;
		String current_min = c.get(Calendar.MINUTE) + "";
		if(current_min.length() == 1)
			current_min = "0" + current_min;

		String hour_str = hour+"";
		if(hour_str.length() == 1)
			hour_str = "0" + hour_str;
		String min_str = min+"";
		if(min_str.length() == 1)
			min_str = "0" + min_str;
		String picker_date = (String) date.getText();
		// Today's date is built as "MM-dd-yyyy", so the date view's text must use that format for
		// the comparison below to match.
		String current_date = current_month + "-" + current_day + "-" + current_year ;

		long currentTimestamp = c.getTimeInMillis()/1000;

		// Only the hour and minute change, and the seconds carry over from now. Both timestamps
		// therefore fall on today even when another date is shown.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);

		long pickertimestamp = c.getTimeInMillis()/1000;

		if(picker_date.equals(current_date)) {  // date selected is current date
			// Picks that are not later than the current time are clamped to it. For example, at
			// 14:30, picking 09:15 shows "14:30", while picking 16:00 shows "16:00".
			if((currentTimestamp >= pickertimestamp)) {
				time.setText(current_hour + ":" + current_min);
			}else {
				time.setText(hour_str + ":" + min_str);
			}
		}else {
			time.setText(hour_str + ":" + min_str);
		}
	}

}
