/*
 * End-to-end tests that run the real XMPPService against a local XMPP server and backend, with a
 * second registered user acting through the plain Smack connection peerConn set up by
 * XmppTestBase. In the incoming direction, send builds peer stanzas, often carrying an item
 * element, and the results are read back through App, AvatarImageUtils, the service binder and the
 * bus events the base class records. In the outgoing direction, service calls are observed with
 * StanzaCollectors on peerConn, created by collect before the action. Every wait goes through
 * await or event, which idle the main looper while polling, so work posted there completes. Book
 * serves fixed phone book rows through the contacts authority, and Listener records download
 * outcomes.
 */
package com.quadera.android.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.activity.AccountRegisterOtherDevice;
import com.quadera.android.activity.Home;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.event.ContactsChangedEvent;
import com.quadera.android.event.IncomingQuaderaChatItemEvent;
import com.quadera.android.event.MessagesFromArchiveReceivedEvent;
import com.quadera.android.event.MessagesReceivedEvent;
import com.quadera.android.event.MessagesSentEvent;
import com.quadera.android.event.TypingStatusReceivedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.ChatItemDownloadProgressEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.MediaDownloadListener;
import com.quadera.android.model.MediaDownloadOperation;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.AvatarUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PreferenceUtils;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Connection, contacts and chats between two registered users on the local prosody and backend. */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest extends XmppTestBase {

    String send(String to, String body, ExtensionElement... extensions) throws Exception {
        String id = UUID.randomUUID().toString();
        MessageBuilder m = StanzaBuilder.buildMessage(id).to(JidCreate.from(to))
                .ofType(to.contains("conference") ? Message.Type.groupchat : Message.Type.chat);
        if (body != null) {
            m.setBody(body);
        }
        for (ExtensionElement e : extensions) {
            m.addExtension(e);
        }
        peerConn.sendStanza(m.build());
        return id;
    }

    /**
     * Builds an item element in XMPPService.NS with a type and the sender name "Peer"; with a
     * mediaId it also adds mediaId and ext "jpg", so item("ITEM_IMAGE", "nope") carries type
     * ITEM_IMAGE, name Peer, mediaId nope and ext jpg.
     */
    static StandardExtensionElement item(String type, String mediaId) {
        StandardExtensionElement.Builder b = StandardExtensionElement.builder("item", XMPPService.NS)
                .addAttribute("type", type).addAttribute("name", "Peer");
        return (mediaId == null ? b : b.addAttribute("mediaId", mediaId).addAttribute("ext", "jpg")).build();
    }

    /**
     * Waits until the service has stored an item with this message id; await fails the test after
     * about 15 s.
     */
    ChatItem stored(String id) throws Exception {
        return await(() -> AvatarImageUtils.getChatItemByMessageId(id));
    }

    Message toPeer(StanzaCollector collector) throws Exception {
        // Waits up to 10 s for a matching stanza; a null here means none arrived, which becomes an
        // assertion failure.
        Message m = collector.nextResult(10000);
        assertTrue(m != null);
        return m;
    }

    StanzaCollector collect(String element, String namespace) {
        // Matches only messages that carry the given element and namespace; the collector must be
        // created before the action it observes, or a stanza arriving early is missed.
        StanzaFilter f = s -> s instanceof Message && s.getExtensionElement(element, namespace) != null;
        return peerConn.createStanzaCollector(f);
    }

    @Test
    public void connectionLogsInPublishesOwnVCardAndReconnects() throws Exception {
        // startService already waited for a connection, so the sticky status event must hold 4 at
        // this point.
        assertEquals(4, App.getEventBus().getStickyEvent(ConnectionStatusEvent.class).status);
        VCard own = await(() -> {
            try {
                // Reads the own vCard from the peer's side; an error reply or a null nickname
                // makes the lambda return null, and await keeps polling until the service has
                // published it.
                VCard v = VCardManager.getInstanceFor(peerConn).loadVCard(JidCreate.entityBareFrom(meJid()));
                return v.getNickName() == null ? null : v;
            } catch (XMPPException.XMPPErrorException e) {
                return null; // not published yet
            }
        });
        assertEquals("Me", own.getNickName());
        // The old connection object is kept so the wait below can prove reconnect built a new one
        // rather than reusing it.
        Object first = XMPPService.connection;
        service.reconnect();
        await(() -> XMPPService.connection != first && XMPPService.isConnected());
        // A reconnect that succeeds leaves the retry-limit flag unset.
        assertFalse(service.maxConnectionTriesReached);
        // a password the server refuses: the account is gone (Home's status 9)
        PreferenceUtils.putString("registration_pass", "wrong");
        service.reconnect();
        await(() -> App.getEventBus().getStickyEvent(ConnectionStatusEvent.class).status == 9);
        // The refused login leaves the service disconnected.
        assertFalse(XMPPService.isConnected());
    }

    @Test
    public void registeredOnAnotherDeviceLogsInOnlyAfterRegisteringAgain() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A second login to the own account from another connection, with the resource "android",
        // makes the service post status 7.
        XMPPTCPConnection other = login(me, PreferenceUtils.getString("registration_pass", ""), "android");
        await(() -> App.getEventBus().getStickyEvent(ConnectionStatusEvent.class).status == 7);
        other.disconnect();
        // Registering the same msisdn again gives it a new password on the backend, while the
        // stored registration_pass keeps the old one.
        register(me);
        // coming to the front and a network change try no login with the old password
        events.clear();
        // Events were cleared first, so only what these two triggers post is checked below.
        app.onEnterForeground();
        App.checkConnection();
        // A countdown task queued through service.execute acts as a barrier: the checks below run
        // only after it has run, or fail after 15 s.
        CountDownLatch drained = new CountDownLatch(1);
        service.execute(drained::countDown);
        assertTrue(drained.await(15, TimeUnit.SECONDS));
        // Any status event posted must still be 7; none at all also passes.
        assertTrue(events.stream().allMatch(e -> !(e instanceof ConnectionStatusEvent) || ((ConnectionStatusEvent) e).status == 7));
        assertEquals(meJid(), PreferenceUtils.getOwnJid());
        // "Register again" removes the user and stops the service, which (unbound) is destroyed; after
        // the next registration Home, created before the new service, stays and the service logs in
        Robolectric.buildActivity(AccountRegisterOtherDevice.class).setup().get().findViewById(R.id.btAccountState).performClick();
        // Destroying the controller ends the old service before new credentials are written.
        controller.destroy();
        registerOwn();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Idling the main looper lets Home run the work it posted before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(home.isFinishing());
        // The test ends with a connected service so that tearDown's controller.destroy acts on the
        // current one.
        startService();
    }

    @Test
    public void comingToTheFrontLogsInOnceAndReconnectsAfterStandby() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Replaces setUp's service with one that is only created and not awaited, so the login
        // below comes from the foreground trigger alone.
        controller.destroy();
        events.clear();
        controller = Robolectric.buildService(XMPPService.class).create();
        service = controller.get();
        app.onEnterForeground();
        await(XMPPService::isConnected);
        CountDownLatch drained = new CountDownLatch(1);
        service.execute(drained::countDown);
        assertTrue(drained.await(15, TimeUnit.SECONDS));
        ArrayList<Integer> statuses = new ArrayList<>();
        events.stream().filter(e -> e instanceof ConnectionStatusEvent).forEach(e -> statuses.add(((ConnectionStatusEvent) e).status));
        // Exactly the statuses 3 then 4 are expected, so a second login attempt would show up as
        // extra entries.
        assertEquals(Arrays.asList(3, 4), statuses);
        // the system reports the app inactive (App Standby) until it comes to the front
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        Class<?> type = Class.forName("android.app.usage.IUsageStatsManager");
        // Replaces the manager's private mService with a dynamic proxy whose answer is whether the
        // called method is isAppInactive, so the app is reported inactive.
        ReflectionHelpers.setField(usage, "mService", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> "isAppInactive".equals(method.getName())));
        Object first = XMPPService.connection;
        // Coming to the front while reported inactive must build a new connection, checked against
        // the object kept above.
        app.onEnterForeground();
        await(() -> XMPPService.connection != first && XMPPService.isConnected());
    }

    @Test
    public void receivingStoresItemsCountsUnreadAndNotifies() throws Exception {
        VCard card = new VCard();
        card.setNickName("Hal");
        // The peer publishes a nickname before writing, so the service can name the stranger from
        // his vCard.
        VCardManager.getInstanceFor(peerConn).saveVCard(card);
        send(meJid(), "hello", item("ITEM_TEXT", null));
        // The first message is not awaited on its own; the second is, and the unread count below
        // must cover both.
        ChatItem second = stored(send(meJid(), "again", item("ITEM_TEXT", null)));
        assertFalse(second.outgoing);
        assertEquals(peerJid(), second.chatJid);
        assertEquals("again", second.body);
        await(() -> AvatarImageUtils.getChatEntry(peerJid()) != null
                && AvatarImageUtils.getChatEntry(peerJid()).unreadCount == 2);
        Contact sender = App.getContact(peerJid());
        // A sender not in the contacts is saved hidden, with the number "+" followed by his
        // msisdn.
        assertTrue(sender.isHidden());
        assertEquals("+" + peer, sender.getQuaderaPhoneNumberNormalized());
        // a stranger is listed by his vCard nickname, and by a new one once his vCard is outdated;
        // his new picture reaches the chat list's row and its entry
        await(() -> "Hal".equals(App.getContact(peerJid()).getName()));
        // Home is built before the vCard changes, so its list must pick up the new picture from
        // the update rather than when it is created.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        card.setNickName("Hal 2");
        card.setAvatar(new byte[]{1, 2, 3}, "image/png");
        VCardManager.getInstanceFor(peerConn).saveVCard(card);
        sender = App.getContact(peerJid());
        // The "-1" timestamp marks the stored vCard as outdated, so the reconnect below loads the
        // changed one.
        sender.setVCardTimeStamp("-1");
        App.saveContact(sender, false);
        service.reconnect();
        await(() -> "Hal 2".equals(App.getContact(peerJid()).getName()));
        String picture = App.getContact(peerJid()).getImageLink();
        await(() -> picture.equals(AvatarImageUtils.getChatEntry(peerJid()).imageUrl));
        View list = ((ViewGroup) home.findViewById(R.id.chatList)).getChildAt(0);
        // Measures and lays out the list's first child at a fixed 320 by 900 so its image view has
        // a size, then its private pendingUrl field is read by reflection.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 900);
        assertEquals(picture, ReflectionHelpers.getField(list.findViewById(R.id.imgContact), "pendingUrl"));
        assertEquals(peerJid(), event(IncomingQuaderaChatItemEvent.class).chatItem.chatJid);
        assertTrue(event(MessagesReceivedEvent.class).messages.containsKey(peerJid()));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // One notification for the unread chat; markChatRead must zero the count and remove it.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        AvatarImageUtils.markChatRead(peerJid(), "Peer");
        assertEquals(0, AvatarImageUtils.getChatEntry(peerJid()).unreadCount);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void sendingWithDeliveryAndReadReceipts() throws Exception {
        // The peer answers every message with a delivery receipt, which is what moves the last
        // delivered time below.
        DeliveryReceiptManager.getInstanceFor(peerConn).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        StanzaCollector texts = collect("item", XMPPService.NS);
        ChatItem ci = new ChatItem(System.currentTimeMillis(), false);
        ci.body = "hi there";
        ci.setTo(peerJid());
        // The item is saved before it is sent, so the service can mark the stored row as sent.
        AvatarImageUtils.saveChatItem(ci);
        service.sendChatItem(ci);
        Message got = toPeer(texts);
        assertEquals("hi there", got.getBody());
        // The stanza id on the wire is the item's messageId, which the displayed marker below
        // refers to.
        assertEquals(ci.messageId, got.getStanzaId());
        assertTrue(AvatarImageUtils.getChatItemByMessageId(ci.messageId).sent);
        assertEquals(ci.messageId, event(MessagesSentEvent.class).chatItem.messageId);
        assertEquals("hi there", AvatarImageUtils.getChatEntry(peerJid()).lastMessage);
        await(() -> AvatarImageUtils.getLastDeliveredTime(peerJid()) > 0);
        // A body-less chat marker naming the sent message; the read time must then reach the sent
        // time.
        send(meJid(), null, StandardExtensionElement.builder("displayed", "urn:xmpp:chat-markers:0")
                .addAttribute("id", ci.messageId).build());
        await(() -> AvatarImageUtils.getLastReadTime(peerJid()) >= AvatarImageUtils.getLastSentTime(peerJid()));
        // read markers for what the peer sent, from a chat in front
        service.setChatActive(true);
        XMPPService.frontChat = peerJid();
        StanzaCollector markers = collect("displayed", "urn:xmpp:chat-markers:0");
        String id = stored(send(meJid(), "read me", item("ITEM_TEXT", null))).messageId;
        AvatarImageUtils.sendReadReceipts(peerJid());
        // The marker's id attribute must equal the message id of what the peer sent.
        assertEquals(id, ((StandardExtensionElement) toPeer(markers)
                .getExtensionElement("displayed", "urn:xmpp:chat-markers:0")).getAttributeValue("id"));
    }

    @Test
    public void typingStatesBothWays() throws Exception {
        send(meJid(), null, new ChatStateExtension(ChatState.composing));
        assertEquals(peerJid(), event(TypingStatusReceivedEvent.class).jid);
        // After a composing state more than 5000 ms of typing time remain; paused must bring it to
        // 0.
        assertTrue(AvatarImageUtils.getTypingTimeLeft(peerJid()) > 5000);
        send(meJid(), null, new ChatStateExtension(ChatState.paused));
        await(() -> AvatarImageUtils.getTypingTimeLeft(peerJid()) == 0);
        StanzaCollector states = collect("composing", ChatStateExtension.NAMESPACE);
        service.sendChatState(peerJid(), true);
        // The composing state reaches the peer from the own bare jid.
        assertEquals(meJid(), toPeer(states).getFrom().asBareJid().toString());
    }

    @Test
    public void mediaIsUploadedSentAndDownloaded() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        // The content need not be a real image; only the bytes are compared after the round trip.
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(picture.toPath(), bytes);
        StanzaCollector texts = collect("item", XMPPService.NS);
        ChatItem ci = new ChatItem(System.currentTimeMillis(), false);
        ci.localPath = picture.getPath();
        ci.fileExt = "jpg";
        ci.setItemType(AppConstants.ItemType.ITEM_IMAGE);
        ci.setTo(peerJid());
        AvatarImageUtils.saveChatItem(ci);
        service.sendChatItem(ci);
        // The outgoing item carries the mediaId the upload produced, and the stored item must hold
        // the same id.
        StandardExtensionElement ext = (StandardExtensionElement) toPeer(texts).getExtensionElement("item", XMPPService.NS);
        assertEquals("ITEM_IMAGE", ext.getAttributeValue("type"));
        String mediaId = ext.getAttributeValue("mediaId");
        assertEquals(mediaId, AvatarImageUtils.getChatItemByMessageId(ci.messageId).mediaId);
        // the peer sends the stored media back; tapping it downloads it
        final ArrayList<ChatItemDownloadProgressEvent> results = new ArrayList<>();
        // Results and errors share one list in arrival order, so index 0 is the first download and
        // index 1 the second.
        AvatarUtils.register(new Listener(results));
        // The peer sends back the uploaded mediaId, so the download must return exactly the bytes
        // written above.
        String id = stored(send(meJid(), "image", item("ITEM_IMAGE", mediaId))).messageId;
        AvatarUtils.startDownload(peerJid(), id, MediaDownloadOperation.DOWNLOAD_START_IMAGE, true);
        ChatItemDownloadProgressEvent done = await(() -> results.isEmpty() ? null : results.get(0));
        assertTrue(done.isMediaDownloaded());
        assertArrayEquals(bytes, Files.readAllBytes(done.getFile().toPath()));
        assertTrue(AvatarImageUtils.hasMediaFile(AvatarImageUtils.getChatItemByMessageId(id)));
        // unknown media: missing
        String missing = stored(send(meJid(), "image", item("ITEM_IMAGE", "nope"))).messageId;
        AvatarUtils.startDownload(peerJid(), missing, MediaDownloadOperation.DOWNLOAD_START_IMAGE, true);
        assertTrue(await(() -> results.size() == 2 ? results.get(1) : null).isMediaMissing());
        // an app key the media server does not know: the upload is refused and the item failed
        PreferenceUtils.putString("app_key", "unknown");
        // Clearing id, messageId and mediaId lets the same object be saved and sent again as a
        // fresh item under the message id "refused", going through the upload once more.
        ci.id = null;
        ci.messageId = "refused";
        ci.mediaId = null;
        AvatarImageUtils.saveChatItem(ci);
        service.sendChatItem(ci);
        assertTrue(await(() -> AvatarImageUtils.getChatItemByMessageId("refused").transferState == 3));
    }

    @Test
    public void groupInvitationJoinsAndReceivesWithParticipant() throws Exception {
        // The room name embeds the peer's msisdn, and its conference domain makes send use
        // groupchat.
        String room = "g" + peer + "@conference.localhost";
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peerConn).getMultiUserChat(JidCreate.entityBareFrom(room));
        // the server's default settings: real addresses hidden from members
        muc.create(Resourcepart.from(peer)).makeInstant();
        muc.invite(JidCreate.entityBareFrom(meJid()), "join us");
        // The invitation must make the service save a visible group contact for the room.
        Contact group = await(() -> App.getContact(room));
        assertTrue(group.isGroupContact() && !group.isHidden());
        // Two occupants means the service has joined, so the group message below reaches it.
        await(() -> muc.getOccupantsCount() == 2);
        ChatItem ci = stored(send(room, "hello group", item("ITEM_TEXT", null)));
        assertTrue(ci.isGroup);
        assertEquals(room, ci.chatJid);
        // The participant is still resolved to the peer's own bare jid.
        assertEquals(peerJid(), ci.participantJid);
    }

    @Test
    public void blockingUsesTheServerBlockListAndMutingChannels() throws Exception {
        // The peer is saved as a contact first, so the blocked flag has a stored contact to land
        // on.
        App.saveContact(new Contact(peerJid(), "Peer"));
        XMPPService.XmppBinder binder = (XMPPService.XmppBinder) service.onBind(new Intent());
        // Counts both callbacks, one for the user and one for the channel.
        CountDownLatch done = new CountDownLatch(2);
        binder.setMuted(peerJid(), true, done::countDown);
        binder.setMuted("channel1@conference.localhost", true, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Muting a user puts his bare jid on the server's block list and flags the contact as
        // blocked.
        assertTrue(BlockingCommandManager.getInstanceFor(XMPPService.connection).getBlockList()
                .contains(JidCreate.bareFrom(peerJid())));
        assertTrue(binder.isMuted(peerJid()) && App.getContact(peerJid()).isBlocked());
        assertTrue(binder.isMuted("channel1@conference.localhost"));
        CountDownLatch undone = new CountDownLatch(1);
        // Unmuting waits for its own callback before isMuted is checked.
        binder.setMuted(peerJid(), false, undone::countDown);
        assertTrue(undone.await(10, TimeUnit.SECONDS));
        assertFalse(binder.isMuted(peerJid()));
    }

    @Test
    public void archiveBringsMessagesReceivedElsewhere() throws Exception {
        // With the service gone, the own account is online only through the "other" login below.
        controller.destroy();
        org.jivesoftware.smack.tcp.XMPPTCPConnection other = login(me,
                PreferenceUtils.getString("registration_pass", ""), "other");
        StanzaCollector got = other.createStanzaCollector(s -> s instanceof Message && ((Message) s).getBody() != null);
        String id = send(meJid(), "while away", item("ITEM_TEXT", null));
        // The message must reach the other login live, proving it was delivered elsewhere before
        // the service starts again.
        assertTrue(got.nextResult(10000) != null);
        other.disconnect();
        startService();
        // Waits for the archive event; the message must then be stored under the id it was sent
        // with.
        event(MessagesFromArchiveReceivedEvent.class);
        assertEquals("while away", stored(id).body);
    }

    @Test
    public void contactsSyncMakesPhoneBookUsersVisible() throws Exception {
        VCard card = new VCard();
        card.setNickName("Peer");
        VCardManager.getInstanceFor(peerConn).saveVCard(card);
        // Rows of lookup key, name, number and id; the second number belongs to no registered
        // user, so it must yield no contact.
        Book.rows = new Object[][]{{"k1", "Peter", "+" + peer, 1L}, {"k2", "Nobody", "+447000000001", 2L}};
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        // The sync reads the phone book only with READ_CONTACTS granted.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // the first login with the permission syncs a phone book never synced
        service.reconnect();
        event(ContactsChangedEvent.class);
        Contact peerContact = App.getContact(peerJid());
        assertTrue(!peerContact.isHidden() && peerContact.isActive());
        assertEquals("Peter", peerContact.getName());
        assertEquals("k1", peerContact.getPhoneLookupKey());
        assertEquals(null, App.getContact("447000000001@localhost"));
        // The contacts cache must hold exactly two entries after the sync.
        assertEquals(2, App.getContactsCache().size());
        // an outdated vCard ("-1": App's upgrade path) is loaded again by the next sync
        card.setField("colourCode", "#123456");
        VCardManager.getInstanceFor(peerConn).saveVCard(card);
        peerContact.setVCardTimeStamp("-1");
        App.saveContact(peerContact, false);
        // Runs the sync directly instead of through a login; the reloaded vCard's colourCode field
        // must become the avatar colour.
        ChatUtils.syncContacts(null, false);
        await(() -> "#123456".equals(App.getContact(peerJid()).getAvatarBackgroundHtmlColor()));
    }

    /** Phone book with the given rows of the Phone columns the sync reads. */
    public static class Book extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; tests set it before
         * setupContentProvider.
         */
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Keeps download results and errors. */
    static class Listener implements MediaDownloadListener {
        final ArrayList<ChatItemDownloadProgressEvent> results;

        Listener(ArrayList<ChatItemDownloadProgressEvent> results) {
            this.results = results;
        }

        public void onMediaDownloadProgressListener(ChatItemDownloadProgressEvent e) {
        }

        /**
         * Results and errors go into the same list, so a missing file shows up as an entry like a
         * completed download.
         */
        public void onMediaDownloadResultListener(ChatItemDownloadProgressEvent e) {
            results.add(e);
        }

        public void onMediaGatherToDownloadResultListener(ArrayList<String> ids) {
        }

        public void onMediaDownloadErrorListener(ChatItemDownloadProgressEvent e) {
            results.add(e);
        }

        public void onMediaDownloadCancelListener(ChatItemDownloadProgressEvent e) {
        }
    }
}
