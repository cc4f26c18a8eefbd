/*
 * Registration step with a continue button that asks for the contacts permission and then calls
 * next, which picks the following step by lite mode.
 */
package com.quadera.android.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.App;
import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;
import com.quadera.android.util.PermissionUtils;

/**
 * Registration step that says why the contacts permission is asked, asks for it and goes on
 * whatever the answer: to Facebook connect, or in lite mode to the user details.
 */
public class InfoTextFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request code that onRequestPermissionsResult matches to tell this request from others the
	 * activity handles.
	 */
	private static final int REQUEST_CONTACTS = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info_text, container, false);
		view.findViewById(R.id.btnInfoContinue).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// When requestPermissions returns true, next runs at once; otherwise the step waits for
		// onRequestPermissionsResult.
		if (PermissionUtils.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_CONTACTS)) {
			next();
		}
	}

	/** Registration hands the permission answer here while this step is shown. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The grant results are never read, so a denial moves on just like a grant; other request
		// codes are ignored.
		if (requestCode == REQUEST_CONTACTS) {
			next();
		}
	}

	private void next() {
		Registration registration = (Registration) getActivity();
		if (App.isQuaderaLiteMode()) {
			registration.setFacebookInfo(null, null, false);
		} else {
			registration.showFacebookConnect();
		}
	}
}
