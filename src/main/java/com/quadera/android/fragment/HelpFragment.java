/*
 * Settings page with one button that starts UrlView on the help address from the resources.
 */
package com.quadera.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.activity.UrlView;
import com.quadera.android.lite.R;

/**
 * Settings page 7: opens the help page in UrlView.
 */
public class HelpFragment extends Fragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_help, container, false);
		view.findViewById(R.id.btnHelpOpen).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(getActivity(), UrlView.class);
		// url_web_view_value names which extra holds the address, here url_custom, which the next
		// line fills.
		i.putExtra("url_web_view_value", "url_custom");
		i.putExtra("url_custom", getString(R.string.url_help));
		startActivity(i);
	}
}
