package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quadera.android.lite.R;
import com.quadera.android.util.PreferenceUtils;

/**
 * Settings page 4: the notification settings the message-receiving code reads.
 */
public class NotificationsSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
		CheckBox box = (CheckBox) view.findViewById(R.id.chkNotifications);
		box.setChecked(PreferenceUtils.getBoolean("notifications_enabled", true));
		box.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// PreferenceUtils has no boolean setter; its store is written directly, as XMPPService does.
		getActivity().getSharedPreferences("quadera_prefs", 0).edit().putBoolean("notifications_enabled", checked).apply();
	}
}
