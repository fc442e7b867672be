package com.sellalia.common.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Calendar;

/**
 *  Must be created and started like a regular DialogFragment.
 *  Can set an OnDateSetListener, which is called when user 
 *  clicks OK button.
 *  
 *  Can also set a Calendar object, which represents the date on which the DatePickerDialog
 *  is showing when initialized.
 */
public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;
	private Calendar initCalendar;

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	public void setDate(Calendar initialDate) {
		this.initCalendar = initialDate;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("initCalendar", initCalendar);
	}

	/**
	 * setDate must be called before the dialog is created, since initCalendar is read without a
	 * null check. Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (savedInstanceState != null && savedInstanceState.getSerializable("initCalendar") != null) {
			initCalendar = (Calendar) savedInstanceState.getSerializable("initCalendar");
		}

		int day = initCalendar.get(Calendar.DAY_OF_MONTH);
		int month = initCalendar.get(Calendar.MONTH);
		int year = initCalendar.get(Calendar.YEAR);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
		// Only the spinners are shown; the calendar view is hidden.
		dialog.getDatePicker().setCalendarViewShown(false);

		return dialog;
	}
}
