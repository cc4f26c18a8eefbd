/*
 * Immutable batch of status changes for sent items; the maps are kept as given, not copied, so a
 * sender that changes a map afterwards changes the event too.
 */
package com.quadera.android.event;

import android.support.v4.util.ArrayMap;

/**
 * Status changes of sent items, each map from chat JID to a message or packet id: sent,
 * delivered or read (statusIds), failed (failedIds) and replaced (replacedIds). A map may be null.
 */
public class ChatItemStatusUpdateEvent {

    public final ArrayMap<String, String> statusIds;
    public final ArrayMap<String, String> failedIds;
    public final ArrayMap<String, String> replacedIds;

    public ChatItemStatusUpdateEvent(ArrayMap<String, String> statusIds, ArrayMap<String, String> failedIds,
            ArrayMap<String, String> replacedIds) {
        this.statusIds = statusIds;
        this.failedIds = failedIds;
        this.replacedIds = replacedIds;
    }
}
