/*
 * Settings page that shows whether a Facebook session exists and offers to end it. showState
 * checks two sources, the SDK's current access token and the token saved in preferences, and
 * enables disconnect only when either is present. A click passes a null token to XMPPService,
 * clears the stored session and checks the state again.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.quadera.android.lite.R;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.util.SessionUtils;
import com.quadera.android.xmpp.XMPPService;

/**
 * Settings page 10: whether Facebook is connected. Disconnect sends the token revocation as
 * App's token tracker does and forgets the stored session.
 */
public class FacebookSettingsFragment extends Fragment implements View.OnClickListener {
	private TextView stateText;
	private View disconnectButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_facebook, container, false);
		stateText = (TextView) view.findViewById(R.id.txtFacebookState);
		disconnectButton = view.findViewById(R.id.btnFbDisconnect);
		disconnectButton.setOnClickListener(this);
		showState();
		return view;
	}

	private void showState() {
		// Either source alone counts as connected, so both must be gone before the page shows not
		// connected.
		boolean connected = AccessToken.getCurrentAccessToken() != null || PreferenceUtils.getString("facebook_token", null) != null;
		stateText.setText(connected ? R.string.settings_facebook_connected : R.string.settings_facebook_not_connected);
		disconnectButton.setEnabled(connected);
	}

	@Override
	public void onClick(View v) {
		XMPPService.updateFacebookToken(null, null, true, false);
		SessionUtils.clearSession();
		// Checked again at once, so the page shows not connected right away only if both tokens
		// are gone by now.
		showState();
	}
}
