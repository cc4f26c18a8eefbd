package com.quadera.android.event;

/**
 * The set of contacts changed (e.g. the own contact was saved after registration).
 */
public class ContactsChangedEvent {
}
