/*
 * Immutable event naming a chat by JID with two flags; sent and received are independent booleans,
 * so both or neither may be set.
 */
package com.quadera.android.event;

/**
 * Asks an open chat to play the send or the receive sound for a chat.
 */
public class SoundMessageNotificationEvent {

    public final String jid;
    public final boolean sent;
    public final boolean received;

    public SoundMessageNotificationEvent(String jid, boolean sent, boolean received) {
        this.jid = jid;
        this.sent = sent;
        this.received = received;
    }
}
