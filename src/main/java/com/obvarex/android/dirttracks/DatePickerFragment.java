/*
 * Lets the user pick a date in a dialog. newInstance stores the starting text in the arguments,
 * onCreateDialog turns it into a Calendar for the picker, and onDateSet formats the choice back
 * into the EditText given by setDateField. The field reference is held only in this instance, not
 * in the arguments, so the caller must set it after creating the fragment.
 */
package com.obvarex.android.dirttracks;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that starts at the given "yyyy-MM-dd" date (today when it does not parse) and writes
 * the chosen date into the date field in the same form.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private EditText dateField;

	public static DatePickerFragment newInstance(String date) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putString("date", date);
		fragment.setArguments(args);
		return fragment;
	}

	public void setDateField(EditText dateField) {
		this.dateField = dateField;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		String date = getArguments() != null ? getArguments().getString("date") : null;
		if (date != null) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			} catch (ParseException e) {
			}
		}
		// Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
		// unchanged.
		return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Null when the caller never set a field; the chosen date is then dropped.
		if (dateField != null) {
			// The picker reports a zero-based month, so +1 gives the calendar month. %04d pads the
			// year to four digits and %02d pads month and day, so month 0 with day 5 gives "01"
			// and "05".
			dateField.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
		}
	}
}
