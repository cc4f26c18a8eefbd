/*
 * Settings page that fills one text view from a format string with the app's version name and
 * code.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.lite.R;
import com.quadera.android.util.AppVersionUtils;

/**
 * Settings page 6: the app's version name and code.
 */
public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_about, container, false);
		((TextView) view.findViewById(R.id.txtVersion)).setText(String.format(getString(R.string.settings_about_version),
				AppVersionUtils.getVersionName(getActivity()), AppVersionUtils.getVersionCode(getActivity())));
		return view;
	}
}
