/*
 * Gives Chat screen tests a real XMPPService in-process: the service is created once per test, and
 * any bind to its component gets its binder, so the Chat activity that open() starts talks to it
 * directly. Tests that need the server call connect() first. It logs in the own account through
 * the service and a second Smack connection as the peer. fromPeer and receive then push stanzas
 * from that peer and poll the chat item table until the app stores them. await and idle run the
 * main looper between polls so that callbacks posted by background executors get delivered. row()
 * lays the list out so the adapter has bound holders.
 */
package com.quadera.android.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quadera.android.App;
import com.quadera.android.AppConstants.ItemType;
import com.quadera.android.activity.Chat;
import com.quadera.android.adapter.ChatAdapter;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.dao.ChatItemDao;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.xmpp.XMPPService;
import com.quadera.android.xmpp.XmppTestBase;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Opens the real Chat screen for a contact, with XMPPService built and bound the way the host
 * would (no server connection until connect()), and waits for its background work.
 */
public abstract class ChatTestBase {

    static final String PEER = "bob@localhost";
    static final String OTHER = "carol@localhost";
    App                      app;
    ActivityController<Chat> controller;
    Chat                     chat;
    ServiceController<XMPPService> service;
    String                   peer;
    XMPPTCPConnection        peerConn;

    @Before
    public void bindService() {
        app = (App) RuntimeEnvironment.getApplication();
        // Granted up front so the Chat screen's audio, camera and storage features run without
        // stopping at runtime permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(XMPPService.class).create();
        // Later bindService calls for this component receive this binder directly, without
        // creating the service again.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                service.get().onBind(null));
        // selectedIds is static, so selections left by an earlier test would otherwise carry into
        // this one.
        ChatAdapter.selectedIds.clear();
        // Every test starts with a saved, active contact for PEER, including tests that never
        // connect.
        contact(PEER, "Bob");
    }

    @After
    public void stopService() {
        service.destroy();
        // peerConn is set only by connect(), so tests without a server connection skip the
        // disconnect.
        if (peerConn != null) {
            peerConn.disconnect();
        }
    }

    /** Registers the user (the bound service logs in) and a peer ("Bob", a plain Smack client) with the backend. */
    void connect() throws Exception {
        XmppTestBase.registerOwn();
        String msisdn = XmppTestBase.msisdn();
        // The peer registers its own number and logs in with the returned password under the
        // resource "peer". The contact saved next makes that JID a known, active contact for the
        // app.
        peerConn = XmppTestBase.login(msisdn, XmppTestBase.register(msisdn), "peer");
        peer = contact(msisdn + "@localhost", "Bob").getJid();
        // Polls the service's connection state until the own login has completed, or fails after
        // about ten seconds.
        await(XMPPService::isConnected);
        // and the login's work is done, before a test grants the contacts permission
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind whatever the service's executor already holds, so the
        // latch opens only after the login's queued tasks have run. The test fails if this takes
        // more than 15 seconds.
        service.get().execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    /** The peer sends a message with the extension to the user. */
    String fromPeer(String body, ExtensionElement extension) throws Exception {
        String id = UUID.randomUUID().toString();
        // Addressed to the own JID as stored in preferences and typed as chat, so the app's chat
        // handling picks it up.
        MessageBuilder m = StanzaBuilder.buildMessage(id).to(JidCreate.from(PreferenceUtils.getOwnJid()))
                .ofType(Message.Type.chat).addExtension(extension);
        // A null body sends a stanza that carries only the extension.
        peerConn.sendStanza((body == null ? m : m.setBody(body)).build());
        return id;
    }

    /** The peer sends a chat item (attributes as name, value pairs); the item the app stored. */
    ChatItem receive(ItemType type, String body, String... attributes) throws Exception {
        // Builds an "item" element in XMPPService.NS with type set to the enum's name, then adds
        // the varargs as pairs. For example, ("w","10","h","5") adds w=10 and h=5. An odd count
        // fails on the last name with an ArrayIndexOutOfBoundsException.
        StandardExtensionElement.Builder item = StandardExtensionElement.builder("item", XMPPService.NS)
                .addAttribute("type", type.name());
        for (int i = 0; i < attributes.length; i += 2) {
            item.addAttribute(attributes[i], attributes[i + 1]);
        }
        String id = fromPeer(body, item.build());
        // Waits until the app has stored an item whose message id is the stanza id. If the app
        // drops the stanza, the assertion inside await fails.
        await(() -> AvatarImageUtils.getChatItemByMessageId(id) != null);
        return AvatarImageUtils.getChatItemByMessageId(id);
    }

    static List<ChatItem> stored(String jid) {
        // Reads all items of one chat straight from the chat item table, in the query's default
        // order.
        return App.getDaoSession().chatItemDao.queryBuilder().where(ChatItemDao.Properties.ChatJid.eq(jid)).list();
    }

    static Contact contact(String jid, String name) {
        // Marked active and saved, so the chat screen and the service find the JID among the
        // contacts.
        Contact contact = new Contact(jid, name);
        contact.setActive(true);
        App.saveContact(contact, false);
        return contact;
    }

    ChatAdapter adapter() {
        // Reads Chat's private adapter field by reflection.
        return ReflectionHelpers.getField(chat, "adapter");
    }

    Chat open(String jid) {
        // setup() takes the activity through create, start and resume with the JID in the
        // "contact" extra. idle then runs the work it posted.
        controller = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("contact", jid)).setup();
        chat = controller.get();
        idle();
        return chat;
    }

    /** An outgoing item as sent. */
    static ChatItem item(String jid, ItemType type, String body) {
        // Stamped with the current time. Chat JID and sender are both the given JID, and the item
        // is marked sent. It is saved before any Chat screen opens, so the screen loads it.
        ChatItem item = new ChatItem(System.currentTimeMillis(), false);
        item.chatJid = jid;
        item.jid = jid;
        item.body = body;
        item.sent = true;
        item.setItemType(type);
        AvatarImageUtils.saveChatItem(item);
        return item;
    }

    /** Runs main-thread work until the condition holds (background executors run meanwhile). */
    static void await(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms, about ten seconds. Each round runs pending main-looper
        // tasks and then sleeps, so background threads can make progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One final idle runs any work posted after the condition became true; a condition that
        // still fails then fails the test.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bound row of the item at the position, after a layout. */
    View row(int position) {
        View list = chat.findViewById(R.id.chatPane);
        // A fixed 320 by 2000 pixel measure and layout makes the list bind the rows that fit.
        // Without this pass, holders has no entry for the item.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        ChatItem item = adapter().getItem(position);
        // holders is keyed by messageId, so only an item whose row was bound within the 2000-pixel
        // height has a holder here.
        return adapter().holders.get(item.messageId).itemView;
    }
}
