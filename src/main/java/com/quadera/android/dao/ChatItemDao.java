/*
 * Maps ChatItem objects to rows of CHAT_ITEM and back for greenDAO, with 30 columns in a fixed
 * order. A property's ordinal in Properties is its column position: bindValues binds it at
 * statement index ordinal + 1 and readEntity reads it at offset + ordinal. Adding or moving a
 * column therefore means changing Properties, createTable, bindValues and readEntity together.
 * audioProgress has no column and is never saved, and row ids flow back to the entity through
 * updateKeyAfterInsert.
 */
package com.quadera.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadera.android.AppConstants;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CHAT_ITEM", in the shape greenDAO's generator gives. The item type is stored as
 * its ordinal.
 */
public class ChatItemDao extends BaseDao<ChatItem> {

    public static final String TABLENAME = "CHAT_ITEM";

    /**
     * Properties of entity ChatItem; the ordinal is the column index.
     */
    public static class Properties {
        /**
         * _id is an INTEGER PRIMARY KEY, so it is the SQLite rowid itself.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property PacketId = new Property(2, String.class, "packetId", false, "PACKET_ID");
        public final static Property ChatJid = new Property(3, String.class, "chatJid", false, "CHAT_JID");
        public final static Property Jid = new Property(4, String.class, "jid", false, "JID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property IsGroup = new Property(6, boolean.class, "isGroup", false, "IS_GROUP");
        public final static Property GroupName = new Property(7, String.class, "groupName", false, "GROUP_NAME");
        public final static Property ParticipantJid = new Property(8, String.class, "participantJid", false, "PARTICIPANT_JID");
        public final static Property ParticipantName = new Property(9, String.class, "participantName", false, "PARTICIPANT_NAME");
        public final static Property RecipientName = new Property(10, String.class, "recipientName", false, "RECIPIENT_NAME");
        public final static Property RecipientLabel = new Property(11, String.class, "recipientLabel", false, "RECIPIENT_LABEL");
        public final static Property Timestamp = new Property(12, long.class, "timestamp", false, "TIMESTAMP");
        /**
         * Declared int because the entity's enum is stored as a number, not as its name.
         */
        public final static Property ItemType = new Property(13, int.class, "itemType", false, "ITEM_TYPE");
        public final static Property Body = new Property(14, String.class, "body", false, "BODY");
        public final static Property LocalPath = new Property(15, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ContentUri = new Property(16, String.class, "contentUri", false, "CONTENT_URI");
        public final static Property FileUri = new Property(17, String.class, "fileUri", false, "FILE_URI");
        public final static Property FileExt = new Property(18, String.class, "fileExt", false, "FILE_EXT");
        public final static Property Duration = new Property(19, String.class, "duration", false, "DURATION");
        public final static Property MediaId = new Property(20, String.class, "mediaId", false, "MEDIA_ID");
        public final static Property UploadId = new Property(21, String.class, "uploadId", false, "UPLOAD_ID");
        public final static Property Outgoing = new Property(22, boolean.class, "outgoing", false, "OUTGOING");
        public final static Property Sent = new Property(23, boolean.class, "sent", false, "SENT");
        public final static Property TransferState = new Property(24, int.class, "transferState", false, "TRANSFER_STATE");
        public final static Property MediaDownloaded = new Property(25, boolean.class, "mediaDownloaded", false, "MEDIA_DOWNLOADED");
        public final static Property Latitude = new Property(26, String.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(27, String.class, "longitude", false, "LONGITUDE");
        public final static Property Address = new Property(28, String.class, "address", false, "ADDRESS");
        /**
         * Apart from the key, the only property whose column name differs from its field name: to
         * is stored in RECIPIENT_JID.
         */
        public final static Property To = new Property(29, String.class, "to", false, "RECIPIENT_JID");
    }

    public ChatItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the table and its index on the chat JID. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every primitive field has a NOT NULL INTEGER column and every String a nullable TEXT
        // column; MESSAGE_ID has no UNIQUE constraint, so the same message id can be stored in two
        // rows.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_ITEM\" (\"_id\" INTEGER PRIMARY KEY,"
                + "\"MESSAGE_ID\" TEXT,\"PACKET_ID\" TEXT,\"CHAT_JID\" TEXT,\"JID\" TEXT,\"NAME\" TEXT,"
                + "\"IS_GROUP\" INTEGER NOT NULL,\"GROUP_NAME\" TEXT,\"PARTICIPANT_JID\" TEXT,"
                + "\"PARTICIPANT_NAME\" TEXT,\"RECIPIENT_NAME\" TEXT,\"RECIPIENT_LABEL\" TEXT,"
                + "\"TIMESTAMP\" INTEGER NOT NULL,\"ITEM_TYPE\" INTEGER NOT NULL,\"BODY\" TEXT,"
                + "\"LOCAL_PATH\" TEXT,\"CONTENT_URI\" TEXT,\"FILE_URI\" TEXT,\"FILE_EXT\" TEXT,"
                + "\"DURATION\" TEXT,\"MEDIA_ID\" TEXT,\"UPLOAD_ID\" TEXT,\"OUTGOING\" INTEGER NOT NULL,"
                + "\"SENT\" INTEGER NOT NULL,\"TRANSFER_STATE\" INTEGER NOT NULL,"
                + "\"MEDIA_DOWNLOADED\" INTEGER NOT NULL,\"LATITUDE\" TEXT,\"LONGITUDE\" TEXT,"
                + "\"ADDRESS\" TEXT,\"RECIPIENT_JID\" TEXT);");
        // Indexing CHAT_JID lets queries for one chat's items avoid scanning the whole table; with
        // ifNotExists an index that is already present is skipped, like the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CHAT_ITEM_CHAT_JID ON CHAT_ITEM (\"CHAT_JID\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_ITEM\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChatItem entity) {
        // Bindings from the previous row are cleared because greenDAO reuses the statement; a
        // String left null by bind and an unbound _id become NULL.
        stmt.clearBindings();
        if (entity.id != null) {
            // A null id leaves _id NULL, so SQLite assigns the next rowid.
            stmt.bindLong(1, entity.id);
        }
        bind(stmt, 2, entity.messageId);
        bind(stmt, 3, entity.packetId);
        bind(stmt, 4, entity.chatJid);
        bind(stmt, 5, entity.jid);
        bind(stmt, 6, entity.name);
        // Booleans are stored as 1 or 0 and read back with any nonzero value as true.
        stmt.bindLong(7, entity.isGroup ? 1L : 0L);
        bind(stmt, 8, entity.groupName);
        bind(stmt, 9, entity.participantJid);
        bind(stmt, 10, entity.participantName);
        bind(stmt, 11, entity.recipientName);
        bind(stmt, 12, entity.recipientLabel);
        stmt.bindLong(13, entity.timestamp);
        // getItemType() must not be null here, or ordinal() throws NullPointerException; the
        // stored number is the enum position, so inserting a constant in the middle of
        // AppConstants.ItemType would shift the type of every stored row after it.
        stmt.bindLong(14, entity.getItemType().ordinal());
        bind(stmt, 15, entity.body);
        bind(stmt, 16, entity.localPath);
        bind(stmt, 17, entity.contentUri);
        bind(stmt, 18, entity.fileUri);
        bind(stmt, 19, entity.fileExt);
        bind(stmt, 20, entity.duration);
        bind(stmt, 21, entity.mediaId);
        bind(stmt, 22, entity.uploadId);
        stmt.bindLong(23, entity.outgoing ? 1L : 0L);
        stmt.bindLong(24, entity.sent ? 1L : 0L);
        stmt.bindLong(25, entity.transferState);
        stmt.bindLong(26, entity.mediaDownloaded ? 1L : 0L);
        bind(stmt, 27, entity.latitude);
        bind(stmt, 28, entity.longitude);
        bind(stmt, 29, entity.address);
        bind(stmt, 30, entity.getTo());
    }

    @Override
    public ChatItem readEntity(Cursor cursor, int offset) {
        // Fills a new entity through the overload below, so both paths read the columns the same
        // way.
        ChatItem entity = new ChatItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatItem entity, int offset) {
        // offset is where this entity's columns start in the cursor row, non-zero when the row
        // also holds other columns; each field is read at offset plus its property ordinal.
        entity.id = key(cursor, offset);
        entity.messageId = string(cursor, offset + 1);
        entity.packetId = string(cursor, offset + 2);
        entity.chatJid = string(cursor, offset + 3);
        entity.jid = string(cursor, offset + 4);
        entity.name = string(cursor, offset + 5);
        entity.isGroup = cursor.getShort(offset + 6) != 0;
        entity.groupName = string(cursor, offset + 7);
        entity.participantJid = string(cursor, offset + 8);
        entity.participantName = string(cursor, offset + 9);
        entity.recipientName = string(cursor, offset + 10);
        entity.recipientLabel = string(cursor, offset + 11);
        // Primitive columns are NOT NULL, so they are read directly without the null check the
        // string helper makes.
        entity.timestamp = cursor.getLong(offset + 12);
        // The stored number indexes values(); one outside the enum's range throws
        // ArrayIndexOutOfBoundsException, so rows written with a longer enum cannot be read with
        // one that has fewer constants.
        entity.setItemType(AppConstants.ItemType.values()[cursor.getInt(offset + 13)]);
        entity.body = string(cursor, offset + 14);
        entity.localPath = string(cursor, offset + 15);
        entity.contentUri = string(cursor, offset + 16);
        entity.fileUri = string(cursor, offset + 17);
        entity.fileExt = string(cursor, offset + 18);
        entity.duration = string(cursor, offset + 19);
        entity.mediaId = string(cursor, offset + 20);
        entity.uploadId = string(cursor, offset + 21);
        entity.outgoing = cursor.getShort(offset + 22) != 0;
        entity.sent = cursor.getShort(offset + 23) != 0;
        entity.transferState = cursor.getInt(offset + 24);
        entity.mediaDownloaded = cursor.getShort(offset + 25) != 0;
        entity.latitude = string(cursor, offset + 26);
        entity.longitude = string(cursor, offset + 27);
        entity.address = string(cursor, offset + 28);
        // Read through setTo, as the field is private.
        entity.setTo(string(cursor, offset + 29));
    }

    @Override
    protected Long updateKeyAfterInsert(ChatItem entity, long rowId) {
        // Copies the rowid SQLite assigned onto the entity, so a later update or delete addresses
        // the same row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(ChatItem entity) {
        // Null for a null entity or for one not yet inserted.
        return entity == null ? null : entity.id;
    }
}
