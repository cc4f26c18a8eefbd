package com.quadera.android.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;
import com.quadera.android.util.PermissionUtils;

/**
 * Registration step that explains why the contacts permission is asked ("text", a string id),
 * asks for it, and goes on with the answer, whatever it is: to Facebook connect, or in lite mode
 * straight to the user details.
 */
public class InfoTextFragment extends Fragment implements View.OnClickListener {
	private static final int REQUEST_CONTACTS = 3;

	public static InfoTextFragment newInstance(int textId) {
		InfoTextFragment fragment = new InfoTextFragment();
		Bundle args = new Bundle();
		args.putInt("text", textId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info_text, container, false);
		((TextView) view.findViewById(R.id.txtInfo)).setText(getArguments().getInt("text"));
		view.findViewById(R.id.btnInfoContinue).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (PermissionUtils.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS }, REQUEST_CONTACTS)) {
			next();
		}
	}

	/** Registration hands the permission answer here while this step is shown. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
