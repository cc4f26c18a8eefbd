/*
 * Works on two greenDAO tables, chat items and chat-list entries, plus the "chat_status"
 * preferences keyed by a prefix and the chat JID (seen_, readsent_, sent_, delivered_, read_). The
 * item and entry saves are synchronized, so the look-up before an insertOrReplace cannot
 * interleave with another save. The download set is shared with AvatarUtils, whose download loop
 * polls it. mediaExecutor runs both chat loads and downloads, and chat loads hand their result
 * back on the main looper.
 */
package com.quadera.android.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.base.BackgroundTask;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.dao.ChatEntryDao;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.dao.ChatItemDao;
import com.quadera.android.event.ChatItemsDeletedEvent;
import com.quadera.android.event.SoundMessageNotificationEvent;
import com.quadera.android.event.TypingStatusReceivedEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.result.ChatItemsFetchResult;
import com.quadera.android.xmpp.XMPPService;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Despite the name: the chat-item store (greenDAO), chat-list entries, read receipts, typing
 * marks, sent/delivered/read times, upload and download bookkeeping and the executors of chat
 * work. Times are kept per chat JID in the private preferences "chat_status".
 */
public final class AvatarImageUtils {

    /**
     * Single thread: read-receipt sends run one at a time, in submission order.
     */
    public static final Executor sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two threads shared by chat loads and media downloads, so at most two of these run at once.
     */
    public static final Executor mediaExecutor = Executors.newFixedThreadPool(2);
    public static final Executor typingExecutor = Executors.newSingleThreadExecutor();
    static final Executor uploadExecutor = Executors.newCachedThreadPool();
    /** How long a received "composing" stays valid without a newer state. */
    public static final long TYPING_TIMEOUT = 10000L;
    /** A local "typing" is sent again only after this long. */
    static final long TYPING_RESEND = 5000L;

    private static final Set<String> uploads = Collections.synchronizedSet(new HashSet<String>());
    static final Set<String> downloads = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Per JID, the time at which a received composing state expires.
     */
    private static final Map<String, Long> typingUntil = new ConcurrentHashMap<>();
    /**
     * Per JID, when the last local typing was recorded.
     */
    private static final Map<String, Long> typingSent = new ConcurrentHashMap<>();

    private AvatarImageUtils() {
    }

    private static ChatItemDao items() {
        return App.getDaoSession().chatItemDao;
    }

    private static ChatEntryDao entries() {
        return App.getDaoSession().chatEntryDao;
    }

    private static SharedPreferences status() {
        return App.getInstance().getSharedPreferences("chat_status", Context.MODE_PRIVATE);
    }

    /** Inserts a new item or updates the stored one (by row id, else by message id). */
    public static synchronized void saveChatItem(ChatItem item) {
        // An item without a row id but with a known message id takes the stored row's id, so
        // insertOrReplace overwrites that row instead of adding a duplicate. With neither id, a
        // new row is inserted.
        if (item.id == null && item.messageId != null) {
            ChatItem stored = getChatItemByMessageId(item.messageId);
            if (stored != null) {
                item.id = stored.id;
            }
        }
        items().insertOrReplace(item);
    }

    public static ChatItem getChatItem(long id) {
        return items().load(id);
    }

    public static ChatItem getChatItemByMessageId(String messageId) {
        return messageId == null ? null : items().queryBuilder()
                .where(ChatItemDao.Properties.MessageId.eq(messageId)).limit(1).unique();
    }

    public static void deleteChatItem(ChatItem item) {
        // An unsaved item has no row to delete, and no event is posted.
        if (item.id != null) {
            deleteChatItemById(item.id);
        }
    }

    public static void deleteChatItemById(Long id) {
        items().deleteByKey(id);
        App.getEventBus().post(new ChatItemsDeletedEvent());
    }

    /** Deletes all messages of the chat and empties its chat-list entry. */
    public static void clearChat(String bareJid) {
        // All rows whose ChatJid equals the JID are deleted in one transaction.
        items().deleteInTx(items().queryBuilder().where(ChatItemDao.Properties.ChatJid.eq(bareJid)).list());
        ChatEntry entry = getChatEntry(bareJid);
        // The entry is emptied rather than deleted, so the chat stays in the list.
        if (entry != null) {
            entry.lastMessage = "";
            entry.unreadCount = 0;
            entry.notSent = false;
            entries().updateInTx(entry);
        }
        App.getEventBus().post(new ChatItemsDeletedEvent());
    }

    public static ChatEntry getChatEntry(String jid) {
        // The entry's ContactId column holds the chat JID; unique returns null when no entry
        // exists.
        return entries().queryBuilder().where(ChatEntryDao.Properties.ContactId.eq(jid)).limit(1).unique();
    }

    /**
     * Moves the item's chat to the top of the list with the item as last message; an incoming item
     * adds one unread message.
     */
    public static synchronized void updateChatEntry(ChatItem item, boolean unread) {
        ChatEntry entry = getChatEntry(item.chatJid);
        if (entry == null) {
            entry = new ChatEntry();
            entry.contactId = item.chatJid;
        }
        Contact contact = App.getContact(item.chatJid);
        // Name order: the contact's name, else the group name for a group item, else the item's
        // own name.
        entry.name = contact != null ? contact.getName() : item.isGroup ? item.groupName : item.name;
        if (contact != null) {
            entry.avatarColor = contact.getAvatarBackgroundHtmlColor();
            entry.imageUrl = contact.getImageLink();
        }
        // Text items show their body; any other item shows the enum name of its item type.
        String text = item.getItemType() == AppConstants.ItemType.ITEM_TEXT ? item.body : item.getItemType().name();
        // Incoming group messages are prefixed with the sender, e.g. participantName "Sam" and
        // body "hi" give "Sam: hi".
        String sender = item.isGroup && !item.outgoing && item.participantName != null ? item.participantName + ": " : "";
        // HTML-escaped, so characters such as < and & are stored as entities.
        entry.lastMessage = Html.escapeHtml(sender + (text == null ? "" : text));
        entry.lastMessageTime = new Date(item.timestamp);
        entry.lastMessageType = item.getItemType().ordinal();
        // Marks an outgoing item that has not gone out yet.
        entry.notSent = item.outgoing && !item.sent;
        if (unread) {
            entry.unreadCount++;
        }
        entries().insertOrReplace(entry);
    }

    /** The contact's chat entry, if any, takes its picture and colour. */
    public static synchronized void updateChatEntry(Contact contact) {
        ChatEntry entry = contact == null ? null : getChatEntry(contact.getJid());
        if (entry != null) {
            entry.avatarColor = contact.getAvatarBackgroundHtmlColor();
            entry.imageUrl = contact.getImageLink();
            entries().updateInTx(entry);
        }
    }

    public static void setNotificationsEnabled(String jid, boolean enabled) {
        ChatEntry entry = getChatEntry(jid);
        if (entry != null) {
            entry.notificationsEnabled = enabled;
            entries().updateInTx(entry);
        }
    }

    /** Sets the chat's unread count to 0 and cancels its notification. */
    public static void markChatRead(String jid, String name) {
        ChatEntry entry = getChatEntry(jid);
        // Skips the write when the count is already zero; the notification is cancelled either
        // way.
        if (entry != null && entry.unreadCount > 0) {
            entry.unreadCount = 0;
            entries().updateInTx(entry);
        }
        cancelNotifications(jid);
    }

    public static void cancelNotifications(String jid) {
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(MessageUtils.notificationId(jid));
        // The removal holds the App.notificationMessages lock.
        synchronized (App.notificationMessages) {
            MessageUtils.pending.remove(jid);
        }
    }

    /**
     * Loads the chat's items off the UI thread and hands a ChatItemsFetchResult to the listener on
     * the UI thread. New items are the incoming ones after the last read time. Only a chat in
     * front (XMPPService.isChatActive(jid)) both when the load is asked for and when its result
     * arrives has seen them: the read time moves, its notification goes and the sound event is
     * handed on; a chat behind another screen gets no sound event.
     */
    public static void loadChatItems(final BackgroundTask.ChatInputListener listener, final Contact contact,
            final SoundMessageNotificationEvent sound, final boolean scroll, final boolean scrollToEnd,
            final boolean firstLoad) {
        // Read on the calling thread at request time, before the work is queued.
        final boolean askedInFront = contact.getJid().equals(XMPPService.frontChat);
        mediaExecutor.execute(() -> {
            String jid = contact.getJid();
            LazyList<ChatItem> list = items().queryBuilder().where(ChatItemDao.Properties.ChatJid.eq(jid))
                    .orderAsc(ChatItemDao.Properties.Timestamp).listLazy();
            // Counts incoming items newer than the stored seen time; e.g. 50 items with 3 incoming
            // after it give newCount 3 and 47 older.
            long newCount = items().queryBuilder().where(ChatItemDao.Properties.ChatJid.eq(jid),
                    ChatItemDao.Properties.Outgoing.eq(false),
                    ChatItemDao.Properties.Timestamp.gt(status().getLong("seen_" + jid, 0L))).count();
            // Taken on the worker after the query; it becomes the new seen time only if the chat
            // is in front.
            long seen = System.currentTimeMillis();
            new Handler(Looper.getMainLooper()).post(() -> {
                // Both checks must hold: in front when asked and active now. Otherwise the seen
                // time and the notification stay, and the sound event is dropped.
                boolean front = askedInFront && XMPPService.getInstance() != null
                        && XMPPService.getInstance().isChatActive(jid);
                if (front) {
                    status().edit().putLong("seen_" + jid, seen).apply();
                    cancelNotifications(jid);
                }
                try {
                    listener.onTaskResult(new ChatItemsFetchResult(list, newCount, list.size() - newCount,
                            firstLoad, scroll, scrollToEnd, front ? sound : null));
                } catch (Exception e) {
                    App.reportException(e);
                }
            });
        });
    }

    /**
     * Sends read markers for the one-to-one chat's incoming items not yet marked read, while that
     * chat is in front.
     */
    public static void sendReadReceipts(final String jid) {
        final XMPPService service = XMPPService.getInstance();
        // Checked on the calling thread: no service, an inactive chat, no connection or a group
        // JID sends nothing.
        if (service == null || !service.isChatActive(jid) || !XMPPService.isConnected() || ChatUtils.isGroupJid(jid)) {
            return;
        }
        sendExecutor.execute(() -> {
            long last = status().getLong("readsent_" + jid, 0L);
            List<String> ids = new ArrayList<>();
            long newest = last;
            for (ChatItem item : items().queryBuilder().where(ChatItemDao.Properties.ChatJid.eq(jid),
                    ChatItemDao.Properties.Outgoing.eq(false), ChatItemDao.Properties.Timestamp.gt(last)).list()) {
                // Packet ids are sent, and the newest timestamp becomes the new readsent_ mark.
                ids.add(item.packetId);
                newest = Math.max(newest, item.timestamp);
            }
            try {
                // An empty list is passed too when nothing is new.
                service.sendDisplayed(jid, ids);
                // The mark advances only after a successful send, so after a failed send the next
                // call resends the same items.
                status().edit().putLong("readsent_" + jid, newest).apply();
            } catch (Exception e) {
                AppLogger.debug("AvatarImageUtils", "read receipts: " + e);
            }
        });
    }

    public static void setTime(String kind, String jid, long time) {
        // Times only move forward: with 1000 stored, a time of 900 changes nothing and 1200
        // replaces it.
        if (time > status().getLong(kind + "_" + jid, 0L)) {
            status().edit().putLong(kind + "_" + jid, time).apply();
        }
    }

    public static long getLastSentTime(String jid) {
        return status().getLong("sent_" + jid, 0L);
    }

    /** Time of the last delivery receipt (or read marker) from the chat. */
    public static long getLastDeliveredTime(String jid) {
        return status().getLong("delivered_" + jid, 0L);
    }

    public static long getLastReadTime(String jid) {
        return status().getLong("read_" + jid, 0L);
    }

    /** A chat state from the peer: composing starts the typing time, anything else ends it. */
    public static void typingReceived(String jid, boolean composing) {
        if (composing) {
            // Composing at time t keeps typing until t+10000; a call to getTypingTimeLeft at
            // t+4000 returns 6000.
            typingUntil.put(jid, System.currentTimeMillis() + TYPING_TIMEOUT);
        } else {
            typingUntil.remove(jid);
        }
        App.getEventBus().post(new TypingStatusReceivedEvent(jid));
    }

    public static long getTypingTimeLeft(String jid) {
        Long until = typingUntil.get(jid);
        // Past the deadline the entry stays in the map, but the result is clamped to 0.
        return until == null ? 0L : Math.max(0L, until - System.currentTimeMillis());
    }

    /** Records a local "typing"; false while one was sent less than TYPING_RESEND ago. */
    public static boolean markTyping(String jid) {
        long now = System.currentTimeMillis();
        Long last = typingSent.get(jid);
        // With a typing recorded at t, a call at t+3000 returns false, and one at t+5000 records
        // anew and returns true.
        if (last != null && now - last < TYPING_RESEND) {
            return false;
        }
        typingSent.put(jid, now);
        return true;
    }

    public static void clearTyping(String jid) {
        // After this, the next markTyping returns true at once.
        typingSent.remove(jid);
    }

    /** Registers a running upload under the item's message id, which becomes its uploadId. */
    public static void startUpload(ChatItem item) {
        // The upload is keyed by message id; cancelUpload removes it, and isUploadWanted then
        // returns false.
        item.uploadId = item.messageId;
        uploads.add(item.messageId);
    }

    public static boolean isUploading(String messageId, boolean unused) {
        return messageId != null && uploads.contains(messageId);
    }

    /** Whether the upload with this id is still wanted; def for no id. */
    public static boolean isUploadWanted(Object uploadId, boolean def) {
        // A non-string id is compared by its String.valueOf text.
        return uploadId == null ? def : uploads.contains(String.valueOf(uploadId));
    }

    public static void cancelUpload(String messageId) {
        uploads.remove(messageId);
    }

    public static boolean isDownloading(String messageId, boolean unused) {
        // AvatarUtils.download checks this before writing each chunk, so a removal stops a running
        // download as a cancel.
        return downloads.contains(messageId);
    }

    public static void removeDownload(String messageId) {
        downloads.remove(messageId);
    }

    /** The item's local media file: its own local path, else the downloaded file. */
    public static File getMediaFile(ChatItem item) {
        if (!TextUtils.isEmpty(item.localPath)) {
            return new File(item.localPath);
        }
        // Downloads land in the media folder as messageId.fileExt, e.g. message id m1 with ext jpg
        // gives media/m1.jpg; without an ext the name is the bare message id.
        return new File(AvatarUtils.mediaDir(), item.messageId + (TextUtils.isEmpty(item.fileExt) ? "" : "." + item.fileExt));
    }

    public static boolean hasMediaFile(ChatItem item) {
        File f = getMediaFile(item);
        // A zero-length file, such as a fresh createMediaFile result, counts as no media.
        return f.isFile() && f.length() > 0;
    }

    /**
     * The picture of a contact changed: the image loader's cached copy is dropped, so lists draw
     * the new picture, or without one the avatar generated from colour and name.
     */
    public static void generateAvatar(String jid, String htmlColor, String name, String imageLink) {
        // Both cache keys are dropped: the given link and the URI of the JID's stored avatar file.
        App.evictCachedImage(imageLink);
        App.evictCachedImage(AvatarUtils.getImageLink(jid));
    }
}
