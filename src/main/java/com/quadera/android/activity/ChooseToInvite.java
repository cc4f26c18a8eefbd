/*
 * Builds a multiple-choice list of phone book entries, one row per distinct address, and sends
 * invites to the checked ones. addresses and rows are parallel lists filled together, so a list
 * position indexes both, and onClick maps the checked positions back to addresses. Contacts are
 * read only once READ_CONTACTS is available, either at once or from the permission callback.
 */
package com.quadera.android.activity;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.util.InviteUtils;
import com.quadera.android.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone book's emails ("invitation_method" 0) or phone numbers (1) to pick the people
 * to invite; Send invites them by email or SMS and returns RESULT_OK.
 */
public class ChooseToInvite extends BaseActivity implements View.OnClickListener {
	/**
	 * 0 means email; any other value means SMS.
	 */
	private int method;
	private ListView list;
	private final List<String> addresses = new ArrayList<>();
	private final List<String> rows = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_to_invite);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
		enableHomeAsUp();
		method = getIntent().getIntExtra("invitation_method", 0);
		setTitle(method == 0 ? R.string.invite_email : R.string.invite_sms);
		list = (ListView) findViewById(R.id.inviteList);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The adapter wraps rows itself, so loadContacts refills that list and notifies instead of
		// replacing the adapter.
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		findViewById(R.id.btnInviteSend).setOnClickListener(this);
		// Without the permission the list fills once it is granted.
		if (PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 1)) {
			loadContacts();
		}
	}

	private void loadContacts() {
		Uri uri = method == 0 ? Email.CONTENT_URI : Phone.CONTENT_URI;
		// Sorted by display name; column 0 is the name and column 1 the email or number, which the
		// loop reads by index.
		Cursor c = getContentResolver().query(uri, new String[] { Phone.DISPLAY_NAME, method == 0 ? Email.ADDRESS : Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// Cleared first so that a second load, such as after the permission grant, does not
		// duplicate rows.
		addresses.clear();
		rows.clear();
		if (c != null) {
			while (c.moveToNext()) {
				String address = c.getString(1);
				// Skips null addresses and repeats: a number listed under two contacts appears
				// once, under the first name in sort order.
				if (address != null && !addresses.contains(address)) {
					addresses.add(address);
					rows.add(c.getString(0) + "\n" + address);
				}
			}
			c.close();
		}
		((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1 && PermissionUtils.allGranted(grantResults)) {
			loadContacts();
		}
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> chosen = new ArrayList<>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// Walks addresses rather than the checked array, because the sparse array holds only the
		// positions that were toggled.
		for (int i = 0; i < addresses.size(); i++) {
			if (checked != null && checked.get(i)) {
				chosen.add(addresses.get(i));
			}
		}
		// With nothing checked, Send does nothing and the screen stays open.
		if (chosen.isEmpty()) {
			return;
		}
		String[] recipients = chosen.toArray(new String[chosen.size()]);
		if (method == 0) {
			InviteUtils.inviteByEmail(this, recipients);
		} else {
			InviteUtils.inviteBySms(this, recipients);
		}
		setResult(RESULT_OK);
		finish();
	}
}
