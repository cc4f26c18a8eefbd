/*
 * Builds spinner labels from the country entries, and on Next cleans the typed number, writes the
 * country name, ISO code and international number into Registration's public fields, then shows a
 * confirmation dialog whose OK action Registration handles.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.quadera.android.AppConstants;
import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;
import com.quadera.android.view.AlertDialogFragment;

/**
 * First registration step: country and number. Next asks to confirm the number; the dialog's
 * SEND_SMS_CODE action makes Registration request the code.
 */
public class PhoneNumberFragment extends Fragment implements View.OnClickListener {
	private Spinner countrySpinner;
	private EditText numberEdit;
	/** Entries "name|iso code|dialling code". */
	private String[] countries;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_number, container, false);
		countries = getResources().getStringArray(R.array.registration_countries);
		String[] labels = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			// Every entry needs three parts, or parts[2] throws; "Spain|ES|34" becomes the label
			// "Spain (+34)".
			String[] parts = countries[i].split("\\|");
			labels[i] = parts[0] + " (+" + parts[2] + ")";
		}
		countrySpinner = (Spinner) view.findViewById(R.id.spnCountry);
		countrySpinner.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, labels));
		numberEdit = (EditText) view.findViewById(R.id.edtPhoneNumber);
		view.findViewById(R.id.btnPhoneNext).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The national number without its leading zero follows the dialling code.
		String number = numberEdit.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		// A number shorter than six digits after cleaning shows an error on the field; there is no
		// upper limit.
		if (number.length() < 6) {
			numberEdit.setError(getString(R.string.registration_invalid_number));
			return;
		}
		// getSelectedItemPosition gives -1 when nothing is selected, so Math.max falls back to the
		// first country.
		String[] country = countries[Math.max(countrySpinner.getSelectedItemPosition(), 0)].split("\\|");
		Registration registration = (Registration) getActivity();
		registration.countryName = country[0];
		registration.countryCode = country[1];
		// Dialling code 34 and 612345678 give "+34612345678", which the dialog shows for
		// confirmation.
		registration.phoneNumber = "+" + country[2] + number;
		AlertDialogFragment.show(registration, getString(R.string.registration_confirm_number_title),
				String.format(getString(R.string.registration_confirm_number), registration.phoneNumber),
				getString(R.string.ok), getString(R.string.registration_edit_number), AppConstants.DialogAction.SEND_SMS_CODE, null);
	}
}
