/*
 * Immutable holder of a received batch: messages keep one list per sender JID, the map is kept as
 * given, and notificationId is a boxed Integer that may be null.
 */
package com.quadera.android.event;

import com.quadera.android.model.NotificationMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A batch of received messages by sender JID, and the system notification that shows them.
 */
public class MessagesReceivedEvent {

    public final HashMap<String, ArrayList<NotificationMessage>> messages;
    public final Integer notificationId;

    public MessagesReceivedEvent(HashMap<String, ArrayList<NotificationMessage>> messages, Integer notificationId) {
        this.messages = messages;
        this.notificationId = notificationId;
    }
}
