/*
 * Immutable event carrying the sent chat item; the chats tab reloads its list when it receives
 * one.
 */
package com.quadera.android.event;

import com.quadera.android.dao.ChatItem;

/**
 * A chat item was sent.
 */
public class MessagesSentEvent {

    public final ChatItem chatItem;

    public MessagesSentEvent(ChatItem chatItem) {
        this.chatItem = chatItem;
    }
}
