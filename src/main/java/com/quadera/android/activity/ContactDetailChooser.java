/*
 * Shows the passed ContactDetail list in a ContactDetailsAdapter and finishes with the one tapped.
 * A missing list gives an empty screen, and the adapter's third argument is always an empty list
 * here.
 */
package com.quadera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quadera.android.adapter.ContactDetailsAdapter;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.ContactDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the "contact_details" list and returns it as "contact_detail" with RESULT_OK.
 * "header" is the screen's title.
 */
public class ContactDetailChooser extends BaseActivity implements AdapterView.OnItemClickListener {
	private ContactDetailsAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail_chooser);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
		enableHomeAsUp();
		setTitle(getIntent().getStringExtra("header"));
		// Unchecked cast: the caller must pass a List of ContactDetail, and any other element type
		// fails only when items are read.
		List<ContactDetail> details = (List<ContactDetail>) getIntent().getSerializableExtra("contact_details");
		adapter = new ContactDetailsAdapter(this, details == null ? new ArrayList<ContactDetail>() : details, new ArrayList<ContactDetail>());
		ListView list = (ListView) findViewById(R.id.detailsList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The position indexes the adapter, and the item goes back in the result as it came in.
		data.putExtra("contact_detail", adapter.getItem(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
