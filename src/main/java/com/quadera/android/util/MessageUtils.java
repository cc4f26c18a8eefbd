/*
 * Converts chat items to and from the XMPP "item" extension and runs what follows a message:
 * storage, chat-entry updates, bus events, notifications and status changes. received handles
 * incoming and archived messages, and stored and statusReceived handle results for outgoing ones.
 * upload handles the media path, which ends in service.sendChatItem. The pending map is shared
 * between received and showSystemNotification; received changes it under the
 * App.notificationMessages lock.
 */
package com.quadera.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.Toast;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.activity.Chat;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ChatItemProgressEvent;
import com.quadera.android.event.ChatItemStatusUpdateEvent;
import com.quadera.android.event.IncomingQuaderaChatItemEvent;
import com.quadera.android.event.MessagesReceivedEvent;
import com.quadera.android.event.MessagesSentEvent;
import com.quadera.android.event.NewMessageNotificationEvent;
import com.quadera.android.event.SoundMessageNotificationEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.NotificationMessage;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.ws.ApiClient;
import com.quadera.android.ws.response.S3UploadResponse;
import com.quadera.android.xmpp.XMPPService;

import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chat items as XMPP messages: the "item" element (type, media id and extension, duration,
 * location, sender name), received items with their chat entry, hidden contacts, events and
 * notifications, sent and status updates, and the media upload before a media item is sent.
 */
public final class MessageUtils {

    /** Unseen messages of each chat (by chat JID) for its notification. */
    static final HashMap<String, ArrayList<NotificationMessage>> pending = new HashMap<>();
    /**
     * The names follow the order of values(), and received reads them back by the same indexes, so
     * the two arrays must stay aligned.
     */
    private static final String[] ATTRIBUTES = {"mediaId", "ext", "duration", "lat", "lon", "address", "uri"};

    private MessageUtils() {
    }

    private static String[] values(ChatItem ci) {
        // contentUri is sent only for stickers and locations; every other item has null in that
        // slot, which toExtension skips.
        return new String[]{ci.mediaId, ci.fileExt, ci.duration, ci.latitude, ci.longitude, ci.address,
                ci.getItemType() == AppConstants.ItemType.ITEM_STICKER
                        || ci.getItemType() == AppConstants.ItemType.ITEM_LOCATION ? ci.contentUri : null};
    }

    /** The "item" element of a chat item. */
    public static StandardExtensionElement toExtension(ChatItem ci) {
        // The own registration name goes with every item, so a receiver with no contact entry can
        // still label the sender.
        StandardExtensionElement.Builder b = StandardExtensionElement.builder("item", XMPPService.NS)
                .addAttribute("type", ci.getItemType().name())
                .addAttribute("name", PreferenceUtils.getString("registration_name", ""));
        String[] values = values(ci);
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            // Null or empty values are left out, so an item with only mediaId set carries type,
            // name and mediaId.
            if (!TextUtils.isEmpty(values[i])) {
                b.addAttribute(ATTRIBUTES[i], values[i]);
            }
        }
        return b.build();
    }

    /**
     * Stores a received item unless its message id is stored already (or it is the echo of an own
     * group message). own is non-null for archive items (TRUE for own messages). Unknown senders
     * get hidden contacts and the chat entry one more unread message; for live items
     * IncomingQuaderaChatItemEvent, MessagesReceivedEvent and a notification follow. Returns the
     * stored item, else null.
     */
    public static synchronized ChatItem received(String id, String chatJid, String participant, String body,
            StandardExtensionElement ext, long time, Boolean own) {
        String ownJid = PreferenceUtils.getOwnJid();
        // participant is a bare local part and gets the own domain: p with own JID u@d gives p@d.
        String participantJid = participant == null ? null : participant + "@" + XmppStringUtils.parseDomain(ownJid);
        // Own group messages echoed back by the room, and items whose message id is already
        // stored, are dropped. The own JID must be set, or equals throws.
        if (ownJid.equals(participantJid) || AvatarImageUtils.getChatItemByMessageId(id) != null) {
            return null;
        }
        // Only an archive item flagged TRUE is outgoing; live items (own null) are always
        // incoming.
        ChatItem ci = new ChatItem(time, !Boolean.TRUE.equals(own));
        // A null id keeps the id the new ChatItem already holds, and packetId mirrors whichever id
        // is used.
        ci.messageId = id == null ? ci.messageId : id;
        ci.packetId = ci.messageId;
        ci.chatJid = chatJid;
        ci.jid = chatJid;
        // The recipient is the chat for own items and the own JID for incoming ones.
        ci.setTo(ci.outgoing ? chatJid : ownJid);
        ci.sent = true;
        ci.isGroup = ChatUtils.isGroupJid(chatJid);
        ci.body = body;
        Contact chat = App.getContact(chatJid);
        String sender = ext == null ? null : ext.getAttributeValue("name");
        // The name is the chat contact's name when there is one. Otherwise groups, and chats with
        // no sender name, use the chat JID's local part, and everything else uses the sender's
        // name.
        ci.name = chat != null ? chat.getName() : TextUtils.isEmpty(sender) || ci.isGroup
                ? XmppStringUtils.parseLocalpart(chatJid) : sender;
        if (ci.isGroup) {
            ci.groupName = ci.name;
            ci.participantJid = participantJid;
            Contact p = App.getContact(participantJid);
            // The participant label falls back from the contact's name to the sender attribute,
            // then to the raw participant local part.
            ci.participantName = p != null ? p.getName() : TextUtils.isEmpty(sender) ? participant : sender;
        }
        if (ext != null) {
            try {
                // valueOf throws on an unknown name and on a null type, and both fall back to a
                // text item.
                ci.setItemType(AppConstants.ItemType.valueOf(ext.getAttributeValue("type")));
            } catch (Exception e) {
                ci.setItemType(AppConstants.ItemType.ITEM_TEXT);
            }
            ci.mediaId = ext.getAttributeValue(ATTRIBUTES[0]);
            ci.fileExt = ext.getAttributeValue(ATTRIBUTES[1]);
            ci.duration = ext.getAttributeValue(ATTRIBUTES[2]);
            ci.latitude = ext.getAttributeValue(ATTRIBUTES[3]);
            ci.longitude = ext.getAttributeValue(ATTRIBUTES[4]);
            ci.address = ext.getAttributeValue(ATTRIBUTES[5]);
            ci.contentUri = ext.getAttributeValue(ATTRIBUTES[6]);
        }
        AvatarImageUtils.saveChatItem(ci);
        XMPPService service = XMPPService.getInstance();
        // new senders get hidden contacts with the number their JID gives, then their vCards
        for (Contact c : ci.outgoing ? new ArrayList<Contact>() : App.createHiddenGroupContacts(ci)) {
            if (ChatUtils.isUserJid(c.getJid())) {
                c.setQuaderaPhoneNumberNormalized("+" + XmppStringUtils.parseLocalpart(c.getJid()));
                App.saveContact(c, false);
            }
            if (service != null && ChatUtils.isUserJid(c.getJid())) {
                // The vCard fetch blocks, so it is queued on the service's worker instead of
                // running inside this synchronized method.
                service.execute(() -> service.loadVCard(c.getJid()));
            }
        }
        AvatarImageUtils.updateChatEntry(ci, !ci.outgoing);
        // Archive items stop here: history never raises events or notifications.
        if (own != null) {
            return ci;
        }
        App.getEventBus().post(new IncomingQuaderaChatItemEvent(ci));
        // In groups the notification names the participant, in chats the contact; non-text items
        // show their type name as the text.
        NotificationMessage note = new NotificationMessage(chatJid, ci.isGroup ? ci.participantName : ci.name,
                ci.getItemType() == AppConstants.ItemType.ITEM_TEXT ? body : ci.getItemType().name(), time);
        HashMap<String, ArrayList<NotificationMessage>> batch = new HashMap<>();
        // pending is changed and copied under App.notificationMessages, so the event holds a
        // snapshot that later messages do not alter.
        synchronized (App.notificationMessages) {
            if (!pending.containsKey(chatJid)) {
                pending.put(chatJid, new ArrayList<NotificationMessage>());
            }
            pending.get(chatJid).add(note);
            batch.put(chatJid, new ArrayList<>(pending.get(chatJid)));
        }
        // Posted sticky, so a screen that subscribes later still receives the batch.
        App.getEventBus().postSticky(new MessagesReceivedEvent(batch, notificationId(chatJid)));
        NewMessageNotificationEvent event = new NewMessageNotificationEvent(chatJid, note);
        // A muted chat, or a missing service, gets the events above but no notification.
        if (service == null || new XMPPService.XmppBinder().isMuted(chatJid)) {
            return ci;
        }
        // an open chat shows it in the app (Chat's handler), else the system notification
        if (service.isChatActive() && !App.isAppInBackground()) {
            App.getEventBus().post(event);
        } else {
            // on the main thread; not when the chat's messages were seen meanwhile
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pending.containsKey(chatJid)) {
                    showSystemNotification(service, event);
                }
            });
        }
        return ci;
    }

    public static int notificationId(String jid) {
        // The same JID always gives the same id, so a chat's notification replaces the last one
        // instead of stacking. The id may be negative.
        return jid == null ? 0 : jid.hashCode();
    }

    /**
     * Saves an outgoing item after sending (ok) or failing, updates its chat entry and posts
     * MessagesSentEvent and ChatItemStatusUpdateEvent (status ids or failed ids by chat JID), and
     * for a sent item the send sound (SoundMessageNotificationEvent).
     */
    public static void stored(ChatItem ci, boolean ok) {
        AvatarImageUtils.saveChatItem(ci);
        AvatarImageUtils.updateChatEntry(ci, false);
        ArrayMap<String, String> ids = new ArrayMap<>();
        // Status maps are keyed by chat JID and hold packetId, or messageId when packetId is null.
        ids.put(ci.chatJid, ci.packetId == null ? ci.messageId : ci.packetId);
        App.getEventBus().post(new MessagesSentEvent(ci));
        // Success fills the first map (status ids) and failure the second (failed ids); the other
        // one is null.
        App.getEventBus().postSticky(new ChatItemStatusUpdateEvent(ok ? ids : null, ok ? null : ids, null));
        if (ok) {
            App.getEventBus().post(new SoundMessageNotificationEvent(ci.chatJid, true, false));
        }
    }

    /** A delivery receipt or read marker ("delivered"/"read") from jid for a message id. */
    public static void statusReceived(String jid, String kind, String packetId) {
        long now = System.currentTimeMillis();
        AvatarImageUtils.setTime(kind, jid, now);
        // The given kind and "delivered" are both stamped with the current time, so a read marker
        // also counts as delivery. For "delivered" itself, the same time is written twice.
        AvatarImageUtils.setTime("delivered", jid, now);
        ArrayMap<String, String> ids = new ArrayMap<>();
        ids.put(jid, packetId);
        App.getEventBus().postSticky(new ChatItemStatusUpdateEvent(ids, null, null));
    }

    /**
     * Registers the upload and saves the item, posting MessagesSentEvent (the chat shows its row)
     * and ChatItemProgressEvent (transfer state 1 while running); then, on a thread of its own,
     * uploads the media with ApiClient.uploadMedia and sends the message with the media id. A
     * failure marks the item failed (3), a cancel marks it cancelled (2).
     */
    public static void upload(final XMPPService service, final ChatItem ci) {
        // This registration is what failed() later checks to tell a failed upload from a cancelled
        // one.
        AvatarImageUtils.startUpload(ci);
        // State 1 is saved before MessagesSentEvent, so the new row already shows the transfer as
        // running.
        ci.transferState = 1;
        AvatarImageUtils.saveChatItem(ci);
        App.getEventBus().post(new MessagesSentEvent(ci));
        progress(ci, 1);
        // off the send thread, so that other items go while it runs
        AvatarImageUtils.uploadExecutor.execute(() -> transfer(service, ci));
    }

    private static void transfer(final XMPPService service, final ChatItem ci) {
        try {
            ApiClient.uploadMedia(service, ci, new BackgroundTask.TaskCallback<S3UploadResponse>() {
                @Override
                public void onProgress(Integer percent) {
                    // Each tick posts a progress event with a null state; the percent is not
                    // passed on.
                    progress(ci, null);
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Exception e) {
                    failed(ci, e);
                }
            }, new BackgroundTask.ChatInputListener<String>() {
                @Override
                public void onResult(String fileId) {
                    // When the upload is done, it is unregistered, the state goes to 0, and the
                    // message is sent carrying the media id the server returned.
                    AvatarImageUtils.cancelUpload(ci.messageId);
                    ci.mediaId = fileId;
                    ci.transferState = 0;
                    progress(ci, 0);
                    service.sendChatItem(ci);
                }
            }, new BackgroundTask.ResultCallback<String>() {
                @Override
                public void onResult(String fileUri) {
                }

                @Override
                public void onError(Exception e) {
                    failed(ci, e);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the upload are handled like upload errors.
            failed(ci, e);
        }
    }

    private static void failed(ChatItem ci, Exception e) {
        AppLogger.debug("MessageUtils", "upload failed: " + e);
        // An upload that is still registered failed (3), and one already unregistered was
        // cancelled (2). This check must come before cancelUpload, which unregisters it.
        ci.transferState = AvatarImageUtils.isUploading(ci.messageId, false) ? 3 : 2;
        AvatarImageUtils.cancelUpload(ci.messageId);
        progress(ci, ci.transferState);
        XMPPService.markFailed(ci);
    }

    private static void progress(ChatItem ci, Integer state) {
        App.getEventBus().post(new ChatItemProgressEvent(ci.chatJid, ci.messageId, state, false));
    }

    /** Shows a message of another chat as a toast over the open chat. */
    public static void showInAppNotification(final NotificationMessage message) {
        // Toasts need a thread with a looper, so the toast is posted to the main thread, since
        // callers such as received may run elsewhere.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(App.getInstance(), message.name + ": " + message.text, Toast.LENGTH_SHORT).show());
    }

    /** The system notification of a chat: its unseen messages and the last one. */
    public static void showSystemNotification(Context context, NewMessageNotificationEvent event) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so calling this on every
        // notification is fine.
        nm.createNotificationChannel(new NotificationChannel("messages", "Messages",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Opens the chat for this JID. NEW_TASK is needed because the context may be the service
        // rather than an activity.
        Intent open = new Intent(context, Chat.class).putExtra("contact", event.jid)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setNumber reads pending for the JID, so an entry must exist; received checks this before
        // calling.
        nm.notify(notificationId(event.jid), new Notification.Builder(context, "messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(event.notification.name)
                .setContentText(event.notification.text)
                .setNumber(pending.get(event.jid).size())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId(event.jid), open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        if (PreferenceUtils.isSoundEnabled()) {
            SoundManager.getInstance().play(com.quadera.android.lite.R.raw.received_out_of_app_message_adjusted);
        }
    }
}
