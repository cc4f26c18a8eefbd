/*
 * Registration step whose only wired button is skip, which hands the hosting Registration empty
 * Facebook data.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;

/**
 * Registration step offering Facebook. Facebook sign-in is a stand-in that never logs in, so
 * the user can only skip, which goes on without Facebook data.
 */
public class FacebookConnectFragment extends Fragment implements View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_facebook_connect, container, false);
		view.findViewById(R.id.btnFbSkip).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		((Registration) getActivity()).setFacebookInfo(null, null, false);
	}
}
