/*
 * Settings page with two check boxes set from PreferenceUtils; both share one listener that writes
 * the changed flag straight into the shared preferences file.
 */
package com.quadera.android.fragment;

import android.content.Context;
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
 * Settings page 2: sending typing status and the chat sounds, as PreferenceUtils reads them.
 */
public class ChatsSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	private CheckBox typingBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_chats, container, false);
		typingBox = (CheckBox) view.findViewById(R.id.chkTypingStatus);
		typingBox.setChecked(PreferenceUtils.isTypingStatusEnabled());
		// The listener is attached after setChecked, so loading the stored value does not fire it
		// and write the value back.
		typingBox.setOnCheckedChangeListener(this);
		CheckBox soundBox = (CheckBox) view.findViewById(R.id.chkSounds);
		soundBox.setChecked(PreferenceUtils.isSoundEnabled());
		soundBox.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// PreferenceUtils has no boolean setter; its store is written directly, as XMPPService does.
		getActivity().getSharedPreferences("quadera_prefs", Context.MODE_PRIVATE).edit().putBoolean(button == typingBox ? "typing_status_enabled" : "sound_enabled", checked).apply();
	}
}
