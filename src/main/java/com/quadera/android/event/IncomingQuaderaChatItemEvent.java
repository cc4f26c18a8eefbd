/*
 * Holds the stored incoming item by reference, set once in the constructor; the item itself stays
 * mutable.
 */
package com.quadera.android.event;

import com.quadera.android.dao.ChatItem;

/**
 * A new incoming chat item was stored.
 */
public class IncomingQuaderaChatItemEvent {

    public final ChatItem chatItem;

    public IncomingQuaderaChatItemEvent(ChatItem chatItem) {
        this.chatItem = chatItem;
    }
}
