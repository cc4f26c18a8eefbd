/*
 * Immutable holder of the saved contact, set once in the constructor.
 */
package com.quadera.android.event;

import com.quadera.android.model.Contact;

/**
 * A contact was saved.
 */
public class ContactChangedEvent {

    public final Contact contact;

    public ContactChangedEvent(Contact contact) {
        this.contact = contact;
    }
}
