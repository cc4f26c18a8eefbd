/*
 * Builds one flat list of contacts in three parts and keeps a parallel list, phoneKeys, that marks
 * which rows came from the phone-book cache. refresh runs on view creation and on every
 * ContactsChangedEvent: it adds visible users and active groups with null keys, then every cache
 * entry whose key and JID match none of those rows, sorted by name, each with its cache key.
 * getView and onItemClick both index phoneKeys by row position, so the two lists must keep the
 * same length and order.
 */
package com.quadera.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.ContactDetails;
import com.quadera.android.activity.GroupDetails;
import com.quadera.android.activity.PhoneContactDetails;
import com.quadera.android.adapter.base.BaseListAdapter;
import com.quadera.android.event.ContactsChangedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contacts tab: App's visible contacts, then its active groups, then the phone-book contacts
 * of the cache that are not shown as users. A user opens ContactDetails, a group GroupDetails and a
 * phone-book contact PhoneContactDetails. Without the contacts permission a warning heads the list.
 */
public class ContactsFragment extends RefreshableFragment implements AdapterView.OnItemClickListener {

    private BaseListAdapter<Contact> adapter;
    /** Cache key of each phone-book row, by row; null for users and groups. */
    private final List<String> phoneKeys = new ArrayList<>();
    private TextView warning;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        warning = (TextView) view.findViewById(R.id.listHeader);
        warning.setText(R.string.home_contacts_permission);
        // The description line shows the phone-contact label, else the group label, else the
        // user's normalized number, in that order of precedence.
        adapter = new BaseListAdapter<Contact>(getActivity()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(context).inflate(R.layout.list_item_contact, parent, false);
                }
                Contact contact = getItem(position);
                ((TextView) ViewFinder.find(row, R.id.txtName)).setText(contact.getName());
                ((TextView) ViewFinder.find(row, R.id.txtDescription)).setText(phoneKeys.get(position) != null
                        ? context.getString(R.string.home_phone_contact)
                        : contact.isGroupContact() ? context.getString(R.string.home_group) : contact.getQuaderaPhoneNumberNormalized());
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        App.getEventBus().register(this);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        App.getEventBus().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(ContactsChangedEvent event) {
        refresh();
    }

    @Override
    public void refresh() {
        if (adapter == null) {
            return;
        }
        // The permission is checked on every refresh, so once it is granted the warning disappears
        // at the next reload.
        warning.setVisibility(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS) ? View.GONE : View.VISIBLE);
        // A new list, so adding groups and phone-book rows leaves the list App returns untouched.
        List<Contact> rows = new ArrayList<>(App.getVisibleContacts());
        rows.addAll(App.getActiveGroupContacts());
        phoneKeys.clear();
        // A phone-book contact that is a shown user is listed once, as the user.
        Set<String> shown = new HashSet<>();
        // Both the JID and the phone lookup key of each shown row go into the set, so a cache
        // entry is skipped when its key equals a shown lookup key or its JID equals a shown JID.
        for (Contact contact : rows) {
            phoneKeys.add(null);
            shown.add(contact.getJid());
            shown.add(contact.getPhoneLookupKey());
        }
        List<Map.Entry<String, Contact>> phoneBook = new ArrayList<>();
        for (Map.Entry<String, Contact> entry : App.getContactsCache().entrySet()) {
            if (!shown.contains(entry.getKey()) && !shown.contains(entry.getValue().getJid())) {
                phoneBook.add(entry);
            }
        }
        // String.valueOf turns a missing name into the text "null", so the comparison never
        // throws; case is ignored, so "anna", "Bob", "carl" sort in that order.
        Collections.sort(phoneBook, (a, b) -> String.valueOf(a.getValue().getName()).compareToIgnoreCase(String.valueOf(b.getValue().getName())));
        for (Map.Entry<String, Contact> entry : phoneBook) {
            rows.add(entry.getValue());
            phoneKeys.add(entry.getKey());
        }
        // The adapter gets the rows only after phoneKeys holds one entry per row, in the same
        // order.
        adapter.setItems(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = adapter.getItem(position);
        Intent intent;
        // Checked first, so a phone-book row never reaches the group or user branches and is
        // opened by its cache key instead of a JID.
        if (phoneKeys.get(position) != null) {
            intent = new Intent(getActivity(), PhoneContactDetails.class).putExtra("contact", phoneKeys.get(position));
        } else if (contact.isGroupContact()) {
            intent = new Intent(getActivity(), GroupDetails.class).putExtra("contact", contact.getJid()).putExtra("creating_chat", false);
        } else {
            intent = new Intent(getActivity(), ContactDetails.class).putExtra("contact", contact.getJid());
        }
        startActivity(intent);
    }
}
