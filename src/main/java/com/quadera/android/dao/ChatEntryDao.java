/*
 * Maps ChatEntry objects to rows of CHAT_ENTRY and back for greenDAO. Each property's ordinal in
 * Properties is its column position: bindValues writes it at statement index ordinal + 1 and
 * readEntity reads it at offset + ordinal, so Properties, createTable, bindValues and readEntity
 * must change together. Before binding, bindValues derives sortKey and clamps unreadCount on the
 * entity itself, so the caller's object matches the stored row. createTable and dropTable are
 * called by DaoMaster.
 */
package com.quadera.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "CHAT_ENTRY", in the shape greenDAO's generator gives. CONTACT_ID is unique, so
 * insertOrReplace of an entry for a chat that is already listed replaces that row.
 */
public class ChatEntryDao extends BaseDao<ChatEntry> {

    public static final String TABLENAME = "CHAT_ENTRY";

    /**
     * Properties of entity ChatEntry; the ordinal is the column index.
     */
    public static class Properties {
        /**
         * Column _id is an INTEGER PRIMARY KEY; a null id on insert lets SQLite choose it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property LastMessage = new Property(3, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property LastMessageTime = new Property(4, Date.class, "lastMessageTime", false, "LAST_MESSAGE_TIME");
        public final static Property LastMessageType = new Property(5, int.class, "lastMessageType", false, "LAST_MESSAGE_TYPE");
        public final static Property UnreadCount = new Property(6, int.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property NotSent = new Property(7, boolean.class, "notSent", false, "NOT_SENT");
        public final static Property ImageUrl = new Property(8, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property AvatarColor = new Property(9, String.class, "avatarColor", false, "AVATAR_COLOR");
        public final static Property NotificationsEnabled = new Property(10, boolean.class, "notificationsEnabled", false, "NOTIFICATIONS_ENABLED");
        public final static Property SortKey = new Property(11, long.class, "sortKey", false, "SORT_KEY");
    }

    public ChatEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Booleans and ints are NOT NULL INTEGER columns, booleans as 0 or 1; a plain insert with
        // a CONTACT_ID already present fails the UNIQUE constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_ENTRY\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"CONTACT_ID\" TEXT UNIQUE,\"NAME\" TEXT,\"LAST_MESSAGE\" TEXT,\"LAST_MESSAGE_TIME\" INTEGER,"
                + "\"LAST_MESSAGE_TYPE\" INTEGER NOT NULL,\"UNREAD_COUNT\" INTEGER NOT NULL,"
                + "\"NOT_SENT\" INTEGER NOT NULL,\"IMAGE_URL\" TEXT,\"AVATAR_COLOR\" TEXT,"
                + "\"NOTIFICATIONS_ENABLED\" INTEGER NOT NULL,\"SORT_KEY\" INTEGER NOT NULL);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_ENTRY\"");
    }

    /**
     * The sort key is the time of the last message in milliseconds (0 without one), so the chat
     * with the newest message comes first; a negative unread count is stored as 0.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatEntry entity) {
        // Example: a lastMessageTime 1,500 ms after the epoch gives sortKey 1500, and a chat with
        // no message gets 0 and sorts below every chat whose message time is after the epoch.
        entity.sortKey = entity.lastMessageTime == null ? 0L : entity.lastMessageTime.getTime();
        // Written back so the entity holds the stored value; for example -2 becomes 0.
        entity.unreadCount = Math.max(0, entity.unreadCount);
        // The statement is reused for many rows, so earlier bindings are cleared; any index left
        // unbound below is then written as NULL.
        stmt.clearBindings();
        if (entity.id != null) {
            // With no id bound, _id gets NULL and SQLite assigns the next rowid, which
            // updateKeyAfterInsert copies back.
            stmt.bindLong(1, entity.id);
        }
        bind(stmt, 2, entity.contactId);
        bind(stmt, 3, entity.name);
        bind(stmt, 4, entity.lastMessage);
        if (entity.lastMessageTime != null) {
            // Same number as sortKey, but here a null time stays NULL instead of 0.
            stmt.bindLong(5, entity.lastMessageTime.getTime());
        }
        stmt.bindLong(6, entity.lastMessageType);
        stmt.bindLong(7, entity.unreadCount);
        stmt.bindLong(8, entity.notSent ? 1L : 0L);
        bind(stmt, 9, entity.imageUrl);
        bind(stmt, 10, entity.avatarColor);
        stmt.bindLong(11, entity.notificationsEnabled ? 1L : 0L);
        stmt.bindLong(12, entity.sortKey);
    }

    @Override
    public ChatEntry readEntity(Cursor cursor, int offset) {
        ChatEntry entity = new ChatEntry();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatEntry entity, int offset) {
        entity.id = key(cursor, offset);
        entity.contactId = string(cursor, offset + 1);
        entity.name = string(cursor, offset + 2);
        entity.lastMessage = string(cursor, offset + 3);
        // The stored millisecond value is wrapped in a new Date; NULL stays null.
        entity.lastMessageTime = cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4));
        entity.lastMessageType = cursor.getInt(offset + 5);
        entity.unreadCount = cursor.getInt(offset + 6);
        // Booleans come back from 0/1 integers; any nonzero value counts as true.
        entity.notSent = cursor.getShort(offset + 7) != 0;
        entity.imageUrl = string(cursor, offset + 8);
        entity.avatarColor = string(cursor, offset + 9);
        entity.notificationsEnabled = cursor.getShort(offset + 10) != 0;
        entity.sortKey = cursor.getLong(offset + 11);
    }

    @Override
    protected Long updateKeyAfterInsert(ChatEntry entity, long rowId) {
        // Gives the entity the rowid SQLite assigned, so a later update or delete finds the row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(ChatEntry entity) {
        return entity == null ? null : entity.id;
    }
}
