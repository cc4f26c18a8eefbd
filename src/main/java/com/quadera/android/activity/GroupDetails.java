/*
 * Reuses the lookup and lifecycle of ContactDetails and overrides only bind, which replaces the
 * phone line with a group label, hides the block button and fills the list with member names.
 */
package com.quadera.android.activity;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Details of the group whose JID is the "contact" extra: its name and members, and a button to
 * chat in it. Groups cannot be blocked.
 */
public class GroupDetails extends ContactDetails {

    @Override
    protected void bind(TextView description, View blockButton) {
        description.setText(R.string.home_group);
        blockButton.setVisibility(View.GONE);
        // the names the app knows for the members; the room's own names otherwise ("you" for the user)
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, String> member : contact.getParticipantNames().entrySet()) {
            Contact known = App.getContact(member.getKey());
            // A member the app knows as a contact shows that contact's name; an unknown member, or
            // the user's own JID, shows the name the room supplied.
            names.add(known == null || member.getKey().equals(PreferenceUtils.getOwnJid())
                    ? member.getValue() : known.getName());
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, names));
    }
}
