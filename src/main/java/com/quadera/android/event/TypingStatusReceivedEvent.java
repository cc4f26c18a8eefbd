/*
 * Immutable event holding only the chat's JID; the new typing state itself is not carried.
 */
package com.quadera.android.event;

/**
 * The typing state of the peer of a chat changed.
 */
public class TypingStatusReceivedEvent {

    public final String jid;

    public TypingStatusReceivedEvent(String jid) {
        this.jid = jid;
    }
}
