/*
 * Immutable event holding the updated contact's JID; the chats tab reacts to it.
 */
package com.quadera.android.event;

/**
 * A contact was updated from its vCard.
 */
public class VCardUpdatedEvent {

    public final String jid;

    public VCardUpdatedEvent(String jid) {
        this.jid = jid;
    }
}
