/*
 * Collects the SMS code in the second registration step. The view names the number given in the
 * "phone_number" argument; the verify button rejects a blank entry, stores the trimmed code on the
 * hosting Registration activity and stacks InfoTextFragment above this step. The host must be a
 * Registration that passes arguments, or the cast and the lookup fail.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;

/**
 * Second registration step: the code the SMS brought to "phone_number". The code is checked by
 * the server when registration completes; this step keeps it and goes on to the contacts
 * permission text.
 */
public class SmsVerificationFragment extends Fragment implements View.OnClickListener {
	private EditText codeEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sms_verification, container, false);
		((TextView) view.findViewById(R.id.txtSmsSentTo)).setText(String.format(getString(R.string.registration_sms_sent_to), getArguments().getString("phone_number")));
		codeEdit = (EditText) view.findViewById(R.id.edtSmsCode);
		view.findViewById(R.id.btnSmsVerify).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		String code = codeEdit.getText().toString().trim();
		// Checked after trim, so a code of only spaces shows the error and nothing moves on.
		if (code.length() == 0) {
			codeEdit.setError(getString(R.string.registration_enter_code));
			return;
		}
		Registration registration = (Registration) getActivity();
		registration.smsCode = code;
		// The next step goes on the back stack as Registration's own steps do.
		registration.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new InfoTextFragment(), "registration_info_text")
				.addToBackStack("registration_info_text").commitAllowingStateLoss();
	}
}
