/*
 * Immutable update naming one item by its chat JID and message id; all fields are final and set
 * once in the constructor.
 */
package com.quadera.android.event;

/**
 * Transfer progress or state change of one chat item; transferState null means unchanged.
 */
public class ChatItemProgressEvent {

    public final String jid;
    public final String messageId;
    public final Integer transferState;
    public final boolean mediaMissing;

    public ChatItemProgressEvent(String jid, String messageId, Integer transferState, boolean mediaMissing) {
        this.jid = jid;
        this.messageId = messageId;
        this.transferState = transferState;
        this.mediaMissing = mediaMissing;
    }
}
