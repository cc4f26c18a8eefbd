/*
 * Settings page that reads the registration number, name and colour from PreferenceUtils and shows
 * them, tinting the name only when a colour was stored.
 */
package com.quadera.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.lite.R;
import com.quadera.android.util.PreferenceUtils;

/**
 * Settings page 0: the registered number and the profile (name and colour) registration stored.
 */
public class AccountSettingsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_account, container, false);
		((TextView) view.findViewById(R.id.txtAccountNumber)).setText(PreferenceUtils.getString("registration_phone_number", ""));
		TextView name = (TextView) view.findViewById(R.id.txtAccountName);
		name.setText(PreferenceUtils.getString("registration_name", ""));
		// Without a stored colour the name keeps the layout's colour; Color.parseColor throws
		// IllegalArgumentException on a string it cannot parse, so a stored value must be a colour
		// string it accepts.
		String color = PreferenceUtils.getString("registration_color", null);
		if (color != null) {
			name.setTextColor(Color.parseColor(color));
		}
		return view;
	}
}
