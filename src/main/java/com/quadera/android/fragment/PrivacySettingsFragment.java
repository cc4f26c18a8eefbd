/*
 * Lists JIDs as contact names and undoes the state of the tapped one through the XMPP service.
 * listJids and emptyText are the hooks a subclass overrides. show maps each JID to its contact's
 * name, or the bare JID when App has no contact, and keeps jids parallel to the adapter rows so a
 * tap position picks the right JID.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadera.android.App;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.xmpp.XMPPService;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page 3: the blocked contacts; tapping one unblocks it.
 */
public class PrivacySettingsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView list;
	private List<String> jids;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_privacy, container, false);
		list = (ListView) view.findViewById(R.id.blockedList);
		TextView empty = (TextView) view.findViewById(R.id.txtNoBlocked);
		empty.setText(emptyText());
		list.setEmptyView(empty);
		list.setOnItemClickListener(this);
		show();
		return view;
	}

	protected int emptyText() {
		return R.string.settings_no_blocked;
	}

	/** The JIDs listed, each of which a tap unblocks or unmutes. */
	protected List<String> listJids() {
		List<String> result = new ArrayList<>();
		for (Contact c : App.getBlockedContacts()) {
			result.add(c.getJid());
		}
		return result;
	}

	private void show() {
		// jids is replaced on each show, so it always matches the rows the current adapter holds.
		jids = listJids();
		List<String> names = new ArrayList<>();
		for (String jid : jids) {
			Contact c = App.getContact(jid);
			names.add(c != null ? c.getName() : jid);
		}
		list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Unblocks (or unmutes a channel) through the XMPP service and lists again once done; without
	 * a running service nothing reaches the server, so the list stays.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (XMPPService.getInstance() == null) {
			Toast.makeText(getActivity(), R.string.no_connecting, Toast.LENGTH_SHORT).show();
			return;
		}
		// setMuted with false serves both pages; its callback posts to the list so the reload runs
		// on the UI thread.
		new XMPPService.XmppBinder().setMuted(jids.get(position), false, new Runnable() {
			@Override
			public void run() {
				list.post(new Runnable() {
					@Override
					public void run() {
						// The fragment may be detached by the time the post runs; the list is then
						// left as it is.
						if (getActivity() != null) {
							show();
						}
					}
				});
			}
		});
	}
}
