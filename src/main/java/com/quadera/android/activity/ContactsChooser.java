/*
 * Copies the visible contacts once into a list whose positions match the name adapter. It
 * pre-checks the contacts whose JID matches an entry of the incoming selection, and on Done it
 * collects the checked positions. The contacts list links list positions to Contact objects, so it
 * must not change after onCreate.
 */
package com.quadera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.xmpp.XMPPService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the visible contacts for a multiple choice; contacts passed in "selected_contacts" start
 * checked. Done returns the checked ones as the ArrayList extra "selected_contacts", or with
 * "group_chat_creating" makes them a new group and opens its chat.
 */
public class ContactsChooser extends BaseActivity implements View.OnClickListener {

    private final List<Contact> contacts = new ArrayList<>();
    private ListView            listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_chooser);
        contacts.addAll(App.getVisibleContacts());
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        listView = (ListView) findViewById(R.id.lvContacts);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Matching is by JID, so the passed Contact objects need not be the same instances.
        ArrayList<Contact> selected = (ArrayList<Contact>) getIntent().getSerializableExtra("selected_contacts");
        // Each visible contact is compared with every passed one; a passed contact that is no
        // longer visible is dropped.
        for (int i = 0; selected != null && i < contacts.size(); i++) {
            for (Contact contact : selected) {
                if (contact.getJid().equals(contacts.get(i).getJid())) {
                    listView.setItemChecked(i, true);
                }
            }
        }
        findViewById(R.id.btChooserDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ArrayList<Contact> selected = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                selected.add(contacts.get(i));
            }
        }
        if (getIntent().getBooleanExtra("group_chat_creating", false)) {
            // a new group of the checked contacts; its chat opens once the room is made
            XMPPService.getInstance().createGroup(selected, room -> runOnUiThread(() -> {
                if (room != null) {
                    startActivity(new Intent(this, Chat.class).putExtra("contact", room));
                }
                finish();
            }));
            return;
        }
        // Empty when nothing is checked.
        setResult(RESULT_OK, new Intent().putExtra("selected_contacts", selected));
        finish();
    }
}
