/*
 * Keeps one authenticated Smack TCP connection for the stored account, and sends logins,
 * reconnects, retries, room joins, group creation and muting through a single scheduled worker
 * thread so they run one after another. login builds a connection; setUp attaches the close
 * listener, a synchronous message listener and an invitation handler; then afterLogin publishes
 * the own vCard, syncs contacts, joins rooms, refreshes vCards and pulls the archive. A failed
 * attempt goes to connectionLost, which retries with a growing delay until MAX_TRIES. Status
 * changes go out as sticky events, and the static connection field is shared with the binder and
 * the static senders.
 */
package com.quadera.android.xmpp;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.event.MessagesFromArchiveReceivedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.MessageUtils;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The XMPP connection of the registered user (Smack over TCP, host and port from the xmpp_host
 * and xmpp_port resources, domain and credentials as the registration stored them). It reports
 * ConnectionStatusEvent (2 not connected, 3 connecting, 4 connected, 5 locked, 7 logged in on
 * another device, 9 account deleted), sends and receives chat items (element "item" of NS carries
 * type, media and location), receipts, read markers and chat states, joins group rooms (MUC) and
 * reads the archive (MAM) after each login. All network work runs on one worker thread.
 */
public class XMPPService extends Service {

    /**
     * Namespace of the "item" extension that carries an item's type, media and location. onMessage
     * reads it by name and namespace, while fetchArchive finds it by element name only.
     */
    public static final String NS = "urn:quadera:item";
    static final String NS_MARKERS = "urn:xmpp:chat-markers:0";
    static final String NS_MAM = "urn:xmpp:mam:2";
    /**
     * connectionLost compares after incrementing, so at most five attempts fail in a row: the
     * first plus retries after 2, 4, 6 and 8 seconds.
     */
    private static final int MAX_TRIES = 5;

    /**
     * Null until a login has fully succeeded, and null again after a drop, a conflict, reconnect
     * or destroy. It is volatile so that other threads read the current connection.
     */
    public static volatile XMPPTCPConnection connection;
    /**
     * Set in onCreate and cleared in onDestroy. Outside that span getInstance and
     * XmppBinder.getService return null.
     */
    private static volatile XMPPService instance;

    /** The last login attempts reached MAX_TRIES; App reconnects when it comes to the front. */
    public volatile boolean maxConnectionTriesReached;
    /**
     * A single thread keeps login, reconnect and the retry schedule strictly ordered. This is why
     * tries is only touched here and needs no lock.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final XmppBinder binder = new XmppBinder();
    /**
     * Logs in once the registration has stored the credentials (kept here: prefs hold it weakly),
     * after the rest of the registration's main-thread work, which saves the user's own contact.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener registrationListener = (prefs, key) -> {
        // startConnecting ignores the posted call when a login has already succeeded or is under
        // way.
        if ("registration_pass".equals(key)) {
            new Handler(Looper.getMainLooper()).post(this::startConnecting);
        }
    };
    /**
     * Set for the duration of a login attempt. startConnecting reads it on other threads so it
     * does not queue a second login while one runs.
     */
    private volatile boolean connecting;
    private volatile boolean chatActive;
    /** The JID of the chat screen in front: set on its resume, cleared on its pause if still its own. */
    public static volatile String frontChat;
    /**
     * Consecutive failed attempts. It is reset to 0 by a successful login and by reconnect.
     */
    private int tries;

    public static XMPPService getInstance() {
        return instance;
    }

    public static boolean isConnected() {
        // Reads the field once into a local, so it cannot turn null between the null check and
        // isAuthenticated.
        XMPPTCPConnection c = connection;
        return c != null && c.isAuthenticated();
    }

    /** The media-server app key: the stored XMPP password, also kept as "app_key". */
    public static String getAppKey() {
        String key = PreferenceUtils.getString("registration_pass", "");
        // Copies the password into "app_key" on every call, and clears that key when no password
        // is stored. In that case the method returns "".
        PreferenceUtils.putString("app_key", TextUtils.isEmpty(key) ? null : key);
        return key;
    }

    /**
     * The local servers keep no Facebook data: the token is kept on the device (removed on
     * revoke), which also settles a revocation still pending from an earlier start.
     */
    public static void updateFacebookToken(Object userId, Object token, boolean revoke, boolean unused) {
        // A revocation or a null token removes the stored token. Any other value is stored as its
        // string form.
        PreferenceUtils.putString("facebook_token", revoke || token == null ? null : String.valueOf(token));
        // The pending-revocation flag is always cleared, because nothing has to be sent anywhere.
        putBoolean("facebook_not_sent_token_revoked", false);
    }

    static void putBoolean(String key, boolean value) {
        // Goes through the application instance rather than the service, so static callers work
        // without a service. apply writes asynchronously.
        App.getInstance().getSharedPreferences("quadera_prefs", MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before the first startConnecting, so a password stored after this point still
        // triggers a login.
        getSharedPreferences("quadera_prefs", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(registrationListener);
        startConnecting();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startConnecting();
        // START_STICKY asks the system to recreate the service after it has been killed, and the
        // new onCreate then logs in again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startConnecting();
        return binder;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // The connection is detached at once on the calling thread. The blocking disconnect is
        // queued behind pending work before shutdown refuses new tasks.
        final XMPPTCPConnection c = connection;
        connection = null;
        worker.execute(() -> {
            if (c != null) {
                c.disconnect();
            }
        });
        // Tasks already queued still run. A retry scheduled for later reaches run, finds the
        // worker shut down and does nothing.
        worker.shutdown();
        super.onDestroy();
    }

    /** Runs the task on the worker thread (contacts sync). */
    public void execute(Runnable task) {
        run(task);
    }

    /** A chat screen is in front: new messages are shown there, not as system notifications. */
    public void setChatActive(boolean active) {
        chatActive = active;
    }

    public boolean isChatActive() {
        return chatActive;
    }

    /** The chat of that JID is the one in front (frontChat), so it reads its new messages. */
    public boolean isChatActive(String jid) {
        return chatActive && jid.equals(frontChat);
    }

    /** Drops the connection and logs in again from the first try. */
    public void reconnect() {
        // Runs on the worker so it cannot interleave with a login in progress. Resetting tries and
        // the flag gives the full MAX_TRIES budget again.
        run(() -> {
            disconnect();
            tries = 0;
            maxConnectionTriesReached = false;
            login();
        });
    }

    /** Logs in unless logged in or a login is under way. */
    public void startConnecting() {
        // Checked on the caller's thread to avoid queueing, then checked again on the worker,
        // because a login queued earlier may have succeeded in between.
        if (!isConnected() && !connecting) {
            run(() -> {
                if (!isConnected()) {
                    login();
                }
            });
        }
    }

    private void run(Runnable task) {
        // Tasks handed in after onDestroy are dropped here instead of being rejected by the
        // executor with an exception.
        if (!worker.isShutdown()) {
            worker.execute(task);
        }
    }

    private void disconnect() {
        // The field is cleared first, so isConnected reports false and the close listener's
        // identity check ignores this connection.
        XMPPTCPConnection c = connection;
        connection = null;
        if (c != null) {
            c.disconnect();
        }
    }

    private static void post(int status) {
        // Posted sticky, so a screen that registers later still receives the last status.
        App.getEventBus().postSticky(new ConnectionStatusEvent(status));
    }

    /** One login attempt; a failure schedules the next until MAX_TRIES is reached. */
    private void login() {
        String jid = PreferenceUtils.getOwnJid();
        String pass = PreferenceUtils.getString("registration_pass", null);
        // Without stored credentials nothing is attempted and no status is posted. The
        // registration listener starts the login once the password is stored.
        if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(pass)) {
            return;
        }
        // registered on another device: no login with the old password until the user registers
        // anew (which clears the preferences)
        if (PreferenceUtils.getBoolean("registered_other_device", false)) {
            post(7);
            return;
        }
        // connecting is set before status 3 is posted, so a startConnecting from another thread
        // during the attempt queues nothing.
        connecting = true;
        post(3);
        XMPPTCPConnection c = null;
        try {
            // The domain falls back to the stored JID's domain, the resource is fixed to
            // "android", and host and port come from string resources. A port that is not a number
            // makes parseInt throw, which ends in connectionLost like a network error.
            c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(PreferenceUtils.getString("xmpp_domain", XmppStringUtils.parseDomain(jid)))
                    .setHostAddress(InetAddress.getByName(getString(R.string.xmpp_host)))
                    .setPort(Integer.parseInt(getString(R.string.xmpp_port)))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setUsernameAndPassword(XmppStringUtils.parseLocalpart(jid), pass)
                    .setResource("android").build());
            setUp(c);
            // connect and login block this worker thread. The connection is published to the field
            // only after both succeed, so other threads never see a half-open one.
            c.connect().login();
            connection = c;
            tries = 0;
            maxConnectionTriesReached = false;
            connecting = false;
            post(4);
            // afterLogin also runs on the worker, so later queued tasks wait until vCards, rooms
            // and the archive are done.
            afterLogin(c);
        } catch (Exception e) {
            connecting = false;
            AppLogger.debug("XMPPService", "login failed: " + e);
            if (c != null) {
                // The failed attempt's connection was never published, so its close listener
                // returns early.
                c.disconnect();
            }
            // An authentication failure posts 5 or 9 and schedules no retry. Every other exception
            // counts as one try.
            if (e instanceof SASLErrorException) {
                // not-authorized: the account is gone; account-disabled: it is locked
                post("account-disabled".equals(((SASLErrorException) e).getSASLFailure().getSASLErrorString()) ? 5 : 9);
            } else {
                connectionLost();
            }
        }
    }

    /**
     * Always runs on the worker, either from login or through run from the close listener.
     * Example: after the third failure tries is 3, so the next attempt starts in 6 seconds. The
     * fifth failure sets maxConnectionTriesReached and schedules nothing more.
     */
    private void connectionLost() {
        connection = null;
        post(2);
        if (++tries >= MAX_TRIES) {
            maxConnectionTriesReached = true;
        } else if (!worker.isShutdown()) {
            worker.schedule(this::startConnecting, 2L * tries, TimeUnit.SECONDS);
        }
    }

    private void setUp(final XMPPTCPConnection c) {
        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                // Ignores closes of connections that are no longer current, such as one already
                // replaced or cleared.
                if (c != connection) {
                    return;
                }
                // A stream conflict means the account logged in elsewhere. The stored flag blocks
                // every later login() and no retry is scheduled.
                if (e instanceof XMPPException.StreamErrorException && ((XMPPException.StreamErrorException) e)
                        .getStreamError().getCondition() == StreamError.Condition.conflict) {
                    connection = null;
                    putBoolean("registered_other_device", true);
                    post(7);
                } else {
                    // Other errors are handed to the worker, so tries is only changed there.
                    run(XMPPService.this::connectionLost);
                }
            }
        });
        // Smack answers any incoming receipt request on its own, without app code.
        DeliveryReceiptManager.getInstanceFor(c).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // one at a time in arrival order, so items are stored and stamped in order
        c.addSyncStanzaListener(stanza -> {
            try {
                onMessage((Message) stanza);
            } catch (Exception e) {
                // A message that fails is reported and skipped. The exception does not propagate
                // out of the listener, so later messages are still handled.
                App.reportException(e);
            }
        }, StanzaTypeFilter.MESSAGE);
        // Invitations are joined on the worker thread, because joining blocks while waiting for
        // the room's replies.
        MultiUserChatManager.getInstanceFor(c).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) ->
                        run(() -> joinGroup(room.getRoom().toString())));
    }

    /**
     * After each login: own vCard, a phone book never synced, group rooms, the users' outdated
     * vCards (hidden contacts included) and the archive.
     */
    private void afterLogin(XMPPTCPConnection c) {
        // publishOwnVCard, joinGroup, loadVCard and fetchArchive each catch their own failures, so
        // one failing step does not stop the steps after it.
        publishOwnVCard(c);
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)
                && !getFileStreamPath("LookupKeysToJids").exists()) {
            ChatUtils.syncContacts(binder, false);
        }
        // Iterates over a copy of the values, so changes to the contact map while rooms are joined
        // and vCards loaded do not affect this loop.
        for (Contact contact : new ArrayList<>(App.getContacts().values())) {
            if (contact.isGroupContact() && contact.isActive()) {
                joinGroup(contact.getJid());
            } else if (ChatUtils.isUserJid(contact.getJid()) && contact.isVCardOutdated()) {
                loadVCard(contact.getJid());
            }
        }
        fetchArchive(c);
    }

    /** Publishes the name, colour and picture chosen at registration, once per account. */
    private void publishOwnVCard(XMPPTCPConnection c) {
        String own = PreferenceUtils.getOwnJid();
        // The stored JID marks the account as already published, and a registration under another
        // JID publishes again. A failure leaves the mark unset, so the next login tries once more.
        if (own.equals(PreferenceUtils.getString("own_vcard_published", null))) {
            return;
        }
        try {
            VCard v = new VCard();
            v.setNickName(PreferenceUtils.getString("registration_name", ""));
            v.setField("colourCode", PreferenceUtils.getString("registration_color", ""));
            // The picture is optional. Without the file the vCard carries no avatar.
            File picture = new File(getFilesDir(), "ImgQuaderaProfileFile.jpg");
            if (picture.isFile()) {
                v.setAvatar(Files.readAllBytes(picture.toPath()), "image/jpeg");
            }
            VCardManager.getInstanceFor(c).saveVCard(v);
            PreferenceUtils.putString("own_vcard_published", own);
            // The stamp is the current time in milliseconds as text, the same form loadVCard uses.
            App.updateContactFromVCard(own, v, String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            AppLogger.debug("XMPPService", "own vCard: " + e);
        }
    }

    /** The JID's vCard, applied to its stored contact; null when none (no such user). */
    public VCard loadVCard(String jid) {
        try {
            VCard v = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(jid));
            // A vCard with neither a nickname nor a colourCode counts as no user: the contact
            // stays unchanged and null is returned.
            if (v.getNickName() != null || v.getField("colourCode") != null) {
                App.updateContactFromVCard(jid, v, String.valueOf(System.currentTimeMillis()));
                return v;
            }
        } catch (Exception e) {
            AppLogger.debug("XMPPService", "vCard " + jid + ": " + e);
        }
        return null;
    }

    /** Joins a group room without history and hands its members and roles to the group contact. */
    void joinGroup(String roomJid) {
        try {
            MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
            MultiUserChat muc = manager.getMultiUserChat(JidCreate.entityBareFrom(roomJid));
            // Joining only when not yet joined keeps repeated calls after each login or invitation
            // harmless. The nickname is the own JID's local part, and no room history is
            // requested, so old room messages are not replayed.
            if (!muc.isJoined()) {
                muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(
                        XmppStringUtils.parseLocalpart(PreferenceUtils.getOwnJid()))).requestNoHistory().build());
            }
            HashMap<String, String> roles = new HashMap<>();
            HashMap<String, String> names = new HashMap<>();
            // Occupants whose real JID is not visible are skipped. Rooms made by createGroup
            // expose real JIDs to everyone.
            for (EntityFullJid occupantJid : muc.getOccupants()) {
                Occupant o = muc.getOccupant(occupantJid);
                if (o != null && o.getJid() != null) {
                    roles.put(o.getJid().asBareJid().toString(), o.getAffiliation().toString());
                    names.put(o.getJid().asBareJid().toString(), o.getNick().toString());
                }
            }
            // joined (on an invitation), so a member at least, also where the room gave no affiliation
            roles.merge(PreferenceUtils.getOwnJid(), "member", (seen, member) -> "none".equals(seen) ? member : seen);
            try {
                // The owner and member lists overwrite the occupant roles, which also adds members
                // who are not in the room. Owners are put first, so a later member entry for the
                // same JID wins.
                List<Affiliate> affiliates = new ArrayList<>(muc.getOwners());
                affiliates.addAll(muc.getMembers());
                for (Affiliate a : affiliates) {
                    roles.put(a.getJid().asBareJid().toString(), a.getAffiliation().toString());
                }
            } catch (XMPPException.XMPPErrorException e) {
                // only owners may read the affiliation lists; the occupants are enough then
            }
            // getRoomInfo is one more request. If it fails, the whole join is logged as failed and
            // the group contact is not updated.
            String name = manager.getRoomInfo(muc.getRoom()).getName();
            App.createOrUpdateGroupContact(roomJid, TextUtils.isEmpty(name)
                    ? XmppStringUtils.parseLocalpart(roomJid) : name, roles, names);
        } catch (Exception e) {
            AppLogger.debug("XMPPService", "join " + roomJid + ": " + e);
        }
    }

    /**
     * Creates a group room of the user, named after the contacts, which become its members and are
     * invited; real addresses are shown to members and the room stays when empty. onDone gets the
     * room's JID once it is joined, or null, on the worker thread.
     */
    public void createGroup(final List<Contact> members, final BackgroundTask.ChatInputListener<String> onDone) {
        run(() -> {
            String own = PreferenceUtils.getOwnJid();
            // A random UUID as local part, on the conference subdomain of the own JID's domain.
            String room = UUID.randomUUID() + "@conference." + XmppStringUtils.parseDomain(own);
            try {
                MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(JidCreate.entityBareFrom(room));
                // create blocks until the room exists with the user as owner. The room is
                // configured before anyone is invited.
                muc.create(Resourcepart.from(XmppStringUtils.parseLocalpart(own)));
                List<String> names = new ArrayList<>();
                for (Contact member : members) {
                    names.add(member.getName());
                }
                FillableForm form = muc.getConfigurationForm().getFillableForm();
                // The room name is the members' names joined by ", ". Example: members named A and
                // B give "A, B".
                form.setAnswer("muc#roomconfig_roomname", TextUtils.join(", ", names));
                form.setAnswer("muc#roomconfig_whois", "anyone");
                form.setAnswer("muc#roomconfig_persistentroom", true);
                muc.sendConfigurationForm(form);
                for (Contact member : members) {
                    // Membership is granted before each invitation, so the affiliation list
                    // already holds the invitee by the time they join.
                    muc.grantMembership(JidCreate.bareFrom(member.getJid()));
                    muc.invite(JidCreate.entityBareFrom(member.getJid()), null);
                }
                joinGroup(room);
            } catch (Exception e) {
                AppLogger.debug("XMPPService", "create group: " + e);
                // Any failure, even after the room was created, reports null to onDone.
                room = null;
            }
            // onDone always runs exactly once, on the worker thread.
            onDone.onResult(room);
        });
    }

    /** Sends the item (media without a media id is uploaded first), then MessageUtils.stored. */
    public void sendChatItem(ChatItem ci) {
        ci.outgoing = true;
        // chatJid defaults to the bare form of the recipient. jid and isGroup are then derived
        // from chatJid.
        if (ci.chatJid == null && ci.getTo() != null) {
            ci.chatJid = XmppStringUtils.parseBareJid(ci.getTo());
        }
        ci.jid = ci.chatJid;
        ci.isGroup = ChatUtils.isGroupJid(ci.chatJid);
        AppConstants.ItemType type = ci.getItemType();
        // An image, video or audio item without a media id is handed to MessageUtils.upload, and
        // this method returns without sending anything.
        if (TextUtils.isEmpty(ci.mediaId) && (type == AppConstants.ItemType.ITEM_IMAGE
                || type == AppConstants.ItemType.ITEM_VIDEO || type == AppConstants.ItemType.ITEM_AUDIO)) {
            MessageUtils.upload(this, ci);
            return;
        }
        try {
            XMPPTCPConnection c = connection;
            // Not being logged in counts as a send failure: the item is stored as failed, not kept
            // for later.
            if (c == null || !c.isAuthenticated()) {
                throw new SmackException.NotConnectedException();
            }
            // The message id doubles as the stanza id, so an error reply can be matched back to
            // the item in onMessage. An empty body is replaced by the type's name, e.g.
            // "ITEM_IMAGE".
            MessageBuilder mb = StanzaBuilder.buildMessage(ci.messageId).to(JidCreate.from(ci.chatJid))
                    .ofType(ci.isGroup ? Message.Type.groupchat : Message.Type.chat)
                    .setBody(TextUtils.isEmpty(ci.body) ? type.name() : ci.body)
                    .addExtension(MessageUtils.toExtension(ci));
            // Only one-to-one messages ask for a receipt. The answer arrives in onMessage and is
            // stored as "delivered".
            if (!ci.isGroup) {
                mb.addExtension(new DeliveryReceiptRequest());
            }
            c.sendStanza(mb.build());
            ci.packetId = ci.messageId;
            ci.sent = true;
            ci.transferState = 0;
            AvatarImageUtils.setTime("sent", ci.chatJid, System.currentTimeMillis());
            MessageUtils.stored(ci, true);
        } catch (Exception e) {
            AppLogger.debug("XMPPService", "send failed: " + e);
            markFailed(ci);
        }
    }

    /** Stores the item as not sent (3 failed, unless already 2 cancelled). */
    public static void markFailed(ChatItem ci) {
        ci.sent = false;
        // Example: a cancelled item (2) stays 2, and any other state becomes 3.
        ci.transferState = ci.transferState == 2 ? 2 : 3;
        MessageUtils.stored(ci, false);
    }

    /** Sends "composing" or "paused" to a one-to-one chat. */
    public void sendChatState(String to, boolean typing) throws SmackException, InterruptedException, IOException {
        send(to, new ChatStateExtension(typing ? ChatState.composing : ChatState.paused));
    }

    /** Sends a read marker for each message id to a one-to-one chat. */
    public void sendDisplayed(String to, List<String> packetIds)
            throws SmackException, InterruptedException, IOException {
        // Sends one stanza per id, so an empty list sends nothing.
        for (String id : packetIds) {
            send(to, StandardExtensionElement.builder("displayed", NS_MARKERS).addAttribute("id", id).build());
        }
    }

    /**
     * Unlike sendChatItem, this checks only that a connection exists, not that it is
     * authenticated. It always sends type chat to the bare JID.
     */
    private static void send(String to, ExtensionElement extension)
            throws SmackException, InterruptedException, IOException {
        XMPPTCPConnection c = connection;
        if (c == null) {
            throw new SmackException.NotConnectedException();
        }
        c.sendStanza(StanzaBuilder.buildMessage().to(JidCreate.from(XmppStringUtils.parseBareJid(to)))
                .ofType(Message.Type.chat).addExtension(extension).build());
    }

    /** An incoming message: error, receipt, read marker, chat state or chat item. */
    void onMessage(Message m) {
        String from = String.valueOf(m.getFrom());
        String bare = XmppStringUtils.parseBareJid(from);
        DeliveryReceipt receipt = m.getExtension(DeliveryReceipt.class);
        StandardExtensionElement displayed = (StandardExtensionElement) m.getExtensionElement("displayed", NS_MARKERS);
        ChatStateExtension state = (ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE);
        // The first matching case wins: error reply, then receipt, then read marker, then no body
        // or a non-groupchat from a room, and only then a chat item.
        if (m.getType() == Message.Type.error) {
            // An error stanza carries the id of the message that failed, which sendChatItem set to
            // the item's message id.
            ChatItem failed = AvatarImageUtils.getChatItemByMessageId(m.getStanzaId());
            if (failed != null) {
                markFailed(failed);
            }
        } else if (receipt != null) {
            MessageUtils.statusReceived(bare, "delivered", receipt.getId());
        } else if (displayed != null) {
            MessageUtils.statusReceived(bare, "read", displayed.getAttributeValue("id"));
        } else if (m.getBody() == null || ChatUtils.isGroupJid(bare) && m.getType() != Message.Type.groupchat) {
            // (invitations and other room notices are not chat items)
            if (state != null) {
                // A message carrying only a chat state lands in this branch and updates the typing
                // indicator.
                AvatarImageUtils.typingReceived(bare, state.getChatState() == ChatState.composing);
            }
        } else {
            if (state != null) {
                // A received item ends any typing indicator for that sender.
                AvatarImageUtils.typingReceived(bare, false);
            }
            DelayInformation delay = m.getExtension(DelayInformation.class);
            // Room messages pass the sender's nickname, taken from the resource of the from JID.
            // The time is the delay stamp for messages delivered late, otherwise the arrival time.
            MessageUtils.received(m.getStanzaId(), bare, m.getType() == Message.Type.groupchat
                            ? XmppStringUtils.parseResource(from) : null, m.getBody(),
                    (StandardExtensionElement) m.getExtensionElement("item", NS),
                    delay != null ? delay.getStamp().getTime() : System.currentTimeMillis(), null);
        }
    }

    /** Stores the archive's newest one-to-one items not stored yet (MessagesFromArchiveReceivedEvent). */
    private void fetchArchive(XMPPTCPConnection c) {
        // A fresh query id tells this query's results apart from results of any other query.
        String queryId = UUID.randomUUID().toString();
        // The collector is created before the query is sent, so result messages arriving ahead of
        // the IQ reply are not missed.
        StanzaCollector collector = c.createStanzaCollector(new StanzaExtensionFilter("result", NS_MAM));
        try {
            // Waits for the IQ reply, which ends the result messages under XEP-0313, so the
            // collector then holds all of them.
            c.createStanzaCollectorAndSend(new MamQuery(queryId)).nextResultOrThrow();
            int count = 0;
            Stanza s;
            while ((s = collector.pollResult()) != null) {
                StandardExtensionElement result = (StandardExtensionElement) s.getExtensionElement("result", NS_MAM);
                StandardExtensionElement fwd = child(result, "forwarded");
                StandardExtensionElement msg = child(fwd, "message");
                StandardExtensionElement delay = child(fwd, "delay");
                StandardExtensionElement body = child(msg, "body");
                // Skips results with another query id, results without a body or delay, and group
                // chat messages.
                if (!queryId.equals(result.getAttributeValue("queryid")) || body == null || delay == null
                        || "groupchat".equals(msg.getAttributeValue("type"))) {
                    continue;
                }
                String from = XmppStringUtils.parseBareJid(msg.getAttributeValue("from"));
                // Messages the user sent from another device are stored under their recipient,
                // with own set to true.
                boolean own = from.equals(PreferenceUtils.getOwnJid());
                if (MessageUtils.received(msg.getAttributeValue("id"), own ? XmppStringUtils.parseBareJid(
                                msg.getAttributeValue("to")) : from, null, body.getText(), child(msg, "item"),
                        XmppDateTime.parseXEP0082Date(delay.getAttributeValue("stamp")).getTime(), own) != null) {
                    // Counts the items for which received returned non-null. The event is posted
                    // only when at least one did.
                    count++;
                }
            }
            if (count > 0) {
                App.getEventBus().postSticky(new MessagesFromArchiveReceivedEvent());
            }
        } catch (Exception e) {
            AppLogger.debug("XMPPService", "archive: " + e);
        } finally {
            // Cancelled in every case, so the collector stops gathering stanzas after this query.
            collector.cancel();
        }
    }

    /** The first child element with that name, whatever its namespace. */
    private static StandardExtensionElement child(StandardExtensionElement parent, String name) {
        if (parent != null) {
            for (StandardExtensionElement e : parent.getElements()) {
                if (e.getElementName().equals(name)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** MAM query (XEP-0313) for the last 100 messages. */
    static final class MamQuery extends IQ {
        private final String queryId;

        MamQuery(String queryId) {
            super("query", NS_MAM);
            this.queryId = queryId;
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.attribute("queryid", queryId).rightAngleBracket();
            xml.append("<set xmlns='http://jabber.org/protocol/rsm'><max>100</max><before/></set>");
            return xml;
        }
    }

    /** The binder handed to bound screens. */
    public static class XmppBinder extends Binder {

        public static XMPPService getService() {
            return instance;
        }

        /** A channel the user muted, or a user on the server's block list. */
        public boolean isMuted(String jid) {
            Contact contact = App.getContact(jid);
            // Channels use a local preference. Other JIDs use the stored contact's blocked flag,
            // which is false when no contact is stored.
            return ChatUtils.isChannel(jid) ? PreferenceUtils.getBoolean("muted_" + jid, false)
                    : contact != null && contact.isBlocked();
        }

        /**
         * Mutes a channel (no notifications, its chat entry marked) or blocks a user through the
         * server's block list and keeps the contact's blocked flag. onDone runs afterwards on the
         * worker thread, also after a failure.
         */
        public void setMuted(final String jid, final boolean mute, final Runnable onDone) {
            // Runs on the service's worker directly, so it requires a live service with instance
            // set.
            instance.worker.execute(() -> {
                try {
                    if (ChatUtils.isChannel(jid)) {
                        putBoolean("muted_" + jid, mute);
                        AvatarImageUtils.setNotificationsEnabled(jid, !mute);
                    } else {
                        // The server's block list changes first. The local blocked flag is saved
                        // only after that request succeeds, so a failure leaves the contact
                        // unchanged.
                        BlockingCommandManager m = BlockingCommandManager.getInstanceFor(connection);
                        List<Jid> list = Collections.<Jid>singletonList(JidCreate.bareFrom(jid));
                        if (mute) {
                            m.blockContacts(list);
                        } else {
                            m.unblockContacts(list);
                        }
                        Contact contact = App.getContact(jid);
                        if (contact != null) {
                            contact.setBlocked(mute);
                            App.saveContact(contact);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.debug("XMPPService", "mute " + jid + ": " + e);
                }
                if (onDone != null) {
                    onDone.run();
                }
            });
        }
    }
}
