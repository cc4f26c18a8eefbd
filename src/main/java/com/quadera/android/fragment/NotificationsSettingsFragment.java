/*
 * Reuses the blocked-list page with its own empty text and list source; taps go through the
 * inherited handler.
 */
package com.quadera.android.fragment;

import com.quadera.android.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings page 4: the muted chats, whose messages the receiving code does not notify (the
 * "muted_" + JID flags XMPPService keeps); tapping one unmutes it.
 */
public class NotificationsSettingsFragment extends PrivacySettingsFragment {
	@Override
	protected int emptyText() {
		return R.string.settings_no_muted;
	}

	@Override
	protected List<String> listJids() {
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, ?> e : getActivity().getSharedPreferences("quadera_prefs", 0).getAll().entrySet()) {
			// Only keys set to true count: "muted_123@host" = true yields "123@host", because 6 is
			// the length of "muted_". Mode 0 on the line above is Context.MODE_PRIVATE.
			if (e.getKey().startsWith("muted_") && Boolean.TRUE.equals(e.getValue())) {
				result.add(e.getKey().substring(6));
			}
		}
		return result;
	}
}
