/*
 * Shows a phone-book contact's numbers and emails in one list. The two lists are joined once when
 * the adapter is built, and each row shows a detail's header and label.
 */
package com.quadera.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadera.android.adapter.base.BaseListAdapter;
import com.quadera.android.lite.R;
import com.quadera.android.model.ContactDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a phone-book contact's details: its phone numbers first, then its emails, each with
 * the label the phone book gives it.
 */
public class ContactDetailsAdapter extends BaseListAdapter<ContactDetail> {

	public ContactDetailsAdapter(Context context, List<ContactDetail> phoneNumbers, List<ContactDetail> emails) {
		super(context);
		// The numbers are copied into a new list, so addAll does not grow the caller's list. Both
		// lists must be non-null.
		ArrayList<ContactDetail> all = new ArrayList<>(phoneNumbers);
		all.addAll(emails);
		// This is assigned directly rather than through setItems, because no list is attached yet
		// to be notified.
		items = all;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused and only its text is replaced.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.list_item_contact_detail, parent, false);
		}
		// Phone positions come first. For example, with 2 numbers, position 2 is the first email.
		ContactDetail detail = getItem(position);
		((TextView) ViewFinder.find(view, R.id.txtDetail)).setText(detail.getHeader());
		((TextView) ViewFinder.find(view, R.id.txtDetailLabel)).setText(detail.getLabel());
		return view;
	}
}
