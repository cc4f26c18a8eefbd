package com.quadera.android.activity;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.lite.R;

/**
 * Details of the group whose JID is the "contact" extra: its name and members, and a button to
 * chat in it. Groups cannot be blocked.
 */
public class GroupDetails extends ContactDetails {

    @Override
    protected void bind(TextView description, View blockButton) {
        description.setText(R.string.home_group);
        blockButton.setVisibility(View.GONE);
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, contact.getParticipantNames().values().toArray()));
    }
}
