/*
 * Immutable value: all four fields are public and final, set once by the constructor, so readers
 * use them directly without getters.
 */
package com.quadera.android.model;

/**
 * A received message as notifications show it: chat JID, sender name, text and time (ms).
 */
public class NotificationMessage {

    public final String jid;
    public final String name;
    public final String text;
    public final long timestamp;

    public NotificationMessage(String jid, String name, String text, long timestamp) {
        this.jid = jid;
        this.name = name;
        this.text = text;
        this.timestamp = timestamp;
    }
}
