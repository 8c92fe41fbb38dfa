/*
 * Lets the user pick a backup interval in days plus a time of day, and hands the choice back
 * through BackupPeriodListener. The constructor stores the starting day, hour and minute. show
 * inflates the layout, fills the interval spinner, presets the time picker and opens an alert. OK
 * reports the tracked day with the picker's current hour and minute, and Cancel reports nothing.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.obnenor.onnandbup.R;

import java.util.ArrayList;
import java.util.List;

public class BackupPeriodDialog {
	private Context context;
	private View root;
	/**
	 * Interval in days, 1 to 30, kept in step with the spinner by the selection listener set in
	 * populateSpinner.
	 */
	private int day;
	private BackupPeriodListener listener;
	private int hour;
	private int min;
	
	public BackupPeriodDialog (Context context, int currentDay, int hour, int min, BackupPeriodListener listener) {
		this.context = context;
		this.day = currentDay;
		this.listener = listener;
		this.hour = hour;
		this.min = min;
	}
	
	public void show () {
		// root must be set first, because populateSpinner and the OK handler both look up their
		// views in it.
		root = LayoutInflater.from(context).inflate(R.layout.dialog_backup_period, null);
		
		populateSpinner();
		
		((TimePicker)root.findViewById(R.id.timePicker1)).setCurrentHour(hour);
		((TimePicker)root.findViewById(R.id.timePicker1)).setCurrentMinute(min);
		((TimePicker)root.findViewById(R.id.timePicker1)).setIs24HourView(DateFormat.is24HourFormat(context));
		
		new AlertDialog.Builder (context)
		.setTitle(R.string.backup_period)
		.setView(root)
		.setMessage("Set backup period.")
		.setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TimePicker tp = ((TimePicker)root.findViewById(R.id.timePicker1));
				// day comes from the field rather than the spinner, so it holds whatever the last
				// onItemSelected callback stored.
				listener.onChoose(day, tp.getCurrentHour(), tp.getCurrentMinute());
			}
		})
		.setNegativeButton(R.string.button_cancel, null)
		.show();
	}
	
	private void populateSpinner () {
		List<String> data = new ArrayList<String>();
		data.add ("Every day");
		
		// Spinner positions 0 to 29 stand for 1 to 30 days: position 0 is "Every day" and position
		// i-1 is "Every i days".
		for (int i = 2; i <= 30; i++) {
			data.add("Every " + i + " days");
		}
		
		Spinner s = (Spinner) root.findViewById (R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (context, android.R.layout.simple_spinner_item, data);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		// Turns the day count back into a position, e.g. day 7 selects position 6, so currentDay
		// must lie between 1 and 30 to match an entry.
		s.setSelection(day - 1);
		
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Inverse of the mapping above, e.g. position 4 is stored as 5 days.
				day = pos + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	public interface BackupPeriodListener {
		public void onChoose (int day, int hour, int min);
	}
}
