/*
 * Mutable record of one chat message, stored by ChatItemDao with every field except audioProgress.
 * The empty constructor is filled by the DAO when reading, the timestamp one starts a new local
 * message, and the copy one builds a forward from an existing item. The item type starts as
 * ITEM_TEXT and the recipient starts null until set.
 */
package com.quadera.android.dao;

import com.quadera.android.AppConstants;

import java.util.UUID;

/**
 * One chat message, a row of CHAT_ITEM (see ChatItemDao). Fields are public as in the DAO's
 * generated code; only the recipient and the item type go through accessors.
 */
public class ChatItem {

    public Long id;
    /** Own id of the message, unique, the key of uploads, downloads and progress. */
    public String messageId;
    /** Id of the XMPP stanza that carried the message. */
    public String packetId;
    /** Bare JID of the chat the item belongs to. */
    public String chatJid;
    /** JID the item came from: the user, or the group for group messages. */
    public String jid;
    public String name;
    public boolean isGroup;
    public String groupName;
    /** Sender inside a group chat. */
    public String participantJid;
    public String participantName;
    public String recipientName;
    public String recipientLabel;
    /** Milliseconds since the epoch. */
    public long timestamp;
    public String body;
    public String localPath;
    public String contentUri;
    public String fileUri;
    public String fileExt;
    /** Media duration in milliseconds, as the media metadata gives it. */
    public String duration;
    /** Id of the media on the media server. */
    public String mediaId;
    public String uploadId;
    public boolean outgoing;
    public boolean sent;
    /** Upload or download state; 2 is a cancelled upload. */
    public int transferState;
    public boolean mediaDownloaded;
    public String latitude;
    public String longitude;
    public String address;
    /** Playback position of an audio item; not stored. */
    public int audioProgress;
    /**
     * Recipient JID, stored in column RECIPIENT_JID.
     */
    private String to;
    /**
     * ChatItemDao stores this as its ordinal, so the order of the enum's constants is part of the
     * stored format.
     */
    private AppConstants.ItemType itemType = AppConstants.ItemType.ITEM_TEXT;

    public ChatItem() {
    }

    /**
     * A new item of this device with a fresh message id; incoming false makes it outgoing.
     */
    public ChatItem(long timestamp, boolean incoming) {
        this.timestamp = timestamp;
        this.outgoing = !incoming;
        // A random UUID makes the id unique without asking the server or the database.
        this.messageId = UUID.randomUUID().toString();
    }

    /**
     * A new unsaved copy of the content of another item (forwarding): own message id and time,
     * no row id, stanza id or transfer state.
     */
    public ChatItem(ChatItem other) {
        // Always outgoing and stamped with the current time; chat, sender, recipient, sent and
        // transfer fields are left for the caller to fill.
        this(System.currentTimeMillis(), false);
        body = other.body;
        localPath = other.localPath;
        contentUri = other.contentUri;
        fileUri = other.fileUri;
        fileExt = other.fileExt;
        duration = other.duration;
        mediaId = other.mediaId;
        // The media id and downloaded flag are carried over with the paths, so the copy points at
        // the same media.
        mediaDownloaded = other.mediaDownloaded;
        latitude = other.latitude;
        longitude = other.longitude;
        address = other.address;
        itemType = other.itemType;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public AppConstants.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(AppConstants.ItemType itemType) {
        this.itemType = itemType;
    }
}
