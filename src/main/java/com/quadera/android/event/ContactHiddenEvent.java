/*
 * Immutable holder of the hidden contact, set once in the constructor.
 */
package com.quadera.android.event;

import com.quadera.android.model.Contact;

/**
 * A contact was hidden because it is no longer among the user's contacts.
 */
public class ContactHiddenEvent {

    public final Contact contact;

    public ContactHiddenEvent(Contact contact) {
        this.contact = contact;
    }
}
