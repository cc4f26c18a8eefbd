/*
 * Plain mutable record for one chat-list row, mapped column by column by ChatEntryDao, which reads
 * and writes the public fields directly.
 */
package com.quadera.android.dao;

import java.util.Date;

/**
 * One row of the chat list (table CHAT_ENTRY, see ChatEntryDao): a chat with its last message and
 * unread count. There is at most one entry per chat (contactId).
 */
public class ChatEntry {

    public Long id;
    /** JID of the chat: the user, group or channel. */
    public String contactId;
    /** Display name used while no contact is stored for the JID. */
    public String name;
    /** Preview of the last message, as HTML. */
    public String lastMessage;
    /**
     * Null means no message yet; sortKey then becomes 0.
     */
    public Date lastMessageTime;
    /** AppConstants.ItemType ordinal of the last message. */
    public int lastMessageType;
    public int unreadCount;
    /** The last message failed to be sent. */
    public boolean notSent;
    /** Avatar image URI, or null for a generated avatar. */
    public String imageUrl;
    /** Background colour of the generated avatar, "#rrggbb". */
    public String avatarColor;
    /**
     * True for a newly built entry; reading a stored row overwrites it.
     */
    public boolean notificationsEnabled = true;
    /** Chat-list order, greatest first; set by ChatEntryDao on every write. */
    public long sortKey;
}
