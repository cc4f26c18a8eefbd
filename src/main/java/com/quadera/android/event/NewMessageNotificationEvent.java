/*
 * Immutable event pairing a chat's JID with the notification message built for it; both fields are
 * set once in the constructor and never change.
 */
package com.quadera.android.event;

import com.quadera.android.model.NotificationMessage;

/**
 * Asks to notify a new message of a chat; an open chat shows it in-app for other chats.
 */
public class NewMessageNotificationEvent {

    public final String jid;
    public final NotificationMessage notification;

    public NewMessageNotificationEvent(String jid, NotificationMessage notification) {
        this.jid = jid;
        this.notification = notification;
    }
}
