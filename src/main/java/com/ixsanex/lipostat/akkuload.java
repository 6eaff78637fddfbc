/*
 * Collects one charge record for a pack. The screen receives the pack's id and title from the
 * caller. The user picks a date and time into a shared Calendar that starts at the current moment.
 * On OK it returns the id, the empty flag, the charge text and the shown date and time to the
 * caller as a RESULT_OK intent. Each picker writes into cal and then redraws both text fields, so
 * the fields always show what cal holds.
 */
package com.ixsanex.lipostat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

//----------------------------------------------------------------------------
public class akkuload extends Activity {
	//------------------------------------------------------------------------
	private int id;
	private TextView date;
	private TextView time;
	/**
	 * Starts at the moment the form opens; both pickers edit it in place, so picking a date keeps
	 * the chosen time and picking a time keeps the chosen date.
	 */
	private Calendar cal = Calendar.getInstance();
	//------------------------------------------------------------------------
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.akkuload);
		Bundle extras = getIntent().getExtras();
		// -1 when the caller passed no id; the value is returned unchanged in the result.
		id = extras.getInt("id", -1);
		TextView tv = (TextView) findViewById(R.id.accu);
		tv.setText(extras.getString("title"));
		date = (TextView) findViewById(R.id.date);
		time = (TextView) findViewById(R.id.time);
		// Fills both fields before any pick, so pressing OK without picking returns the current
		// date and time.
		ShowDateTime();
		//------------------------------------------------------------------------
		Button pick = (Button) findViewById(R.id.pickDate);
		pick.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				new DatePickerDialog(akkuload.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet (DatePicker view, int year, int month, int day) {
						// Picker months are zero-based like Calendar's, so April arrives as 3 and
						// the d.M format shows it as 4.
						cal.set(year, month, day);
						ShowDateTime();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		//------------------------------------------------------------------------
		pick = (Button) findViewById(R.id.pickTime);
		pick.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// The dialog is created in 24-hour mode, matching the H pattern the time field
				// uses.
				new TimePickerDialog(akkuload.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet (TimePicker view, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						ShowDateTime();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		});
		//------------------------------------------------------------------------
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Intent intent = new Intent();
				CheckBox empty = (CheckBox) findViewById(R.id.empty);
				TextView tv = (TextView) findViewById(R.id.loadentry);
				String s = tv.getText().toString();
				// A charge is required unless the accu is only marked as empty; lipostat parses it as
				// an int, so an empty entry or a number too large for one is rejected here.
				try {
					if (!empty.isChecked())
						Integer.parseInt(s);
				} catch (NumberFormatException e) {
					// Returning before setResult leaves the form open with no result, so the user
					// can correct the entry.
					return;
				}
				intent.putExtra("id", id);
				intent.putExtra("Empty", empty.isChecked() ? 1 : 0);
				// The raw text is sent even when the pack is only marked empty, so it may be blank
				// in that case.
				intent.putExtra("Charge", s);
				// Date and time are sent as the displayed text, which the caller parses back; they
				// equal cal because every change goes through ShowDateTime.
				intent.putExtra("Date", date.getText().toString());
				intent.putExtra("Time", time.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	//------------------------------------------------------------------------
	/** Shows the chosen moment in the forms lipostat parses: d.M.yyyy and H:mm. */
	private void ShowDateTime () {
		date.setText(DateFormat.format("d.M.yyyy", cal));
		time.setText(DateFormat.format("H:mm", cal));
	}
}
