/*
 * Drives the real Chat activity under Robolectric through whole user jobs and checks what ends up
 * in the adapter, the message store, started intents, notifications, sounds and the stanzas seen
 * on the peer's connection. Each test opens a chat through inherited helpers, which also reassign
 * the controller and chat fields, and then polls with await until work done off the main thread
 * reaches the adapter or the store. Tests that exchange stanzas call connect first. The others run
 * unconnected, so sends fail at once. The package-visible static helpers confirm, sounds and
 * mediaFile hold the dialog, sound and file steps these tests repeat.
 */
package com.quadera.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.AppConstants.ItemType;
import com.quadera.android.activity.BlockOrDeleteContact;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.ContactsChooser;
import com.quadera.android.activity.GroupDetails;
import com.quadera.android.activity.Home;
import com.quadera.android.activity.Video;
import com.quadera.android.adapter.ChatAdapter;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.lite.R;
import com.quadera.android.model.ChatItemDownloadProgressEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.MediaDownloadOperation;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.SoundManager;
import com.quadera.android.view.RelativeCenterSpannable;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Sending, receiving, media download, message actions and contact state through the real Chat
 * screen: what it stores, shows, starts and hands to the XMPP service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {

    @Test
    public void sendsTextWithEmoticonAndShowsIt() {
        // Opened without connect, so the send below reaches a disconnected service, and the
        // failed-icon assertion depends on that.
        open(PEER);
        chat.findViewById(R.id.chatBtnEmoticons).performClick();
        GridView grid = (GridView) chat.findViewById(R.id.chatEmoticonsGridView);
        assertTrue(grid.isShown());
        // Position 0 inserts the first emoticon, and its text is read back from the grid so the
        // expected body never hardcodes it.
        grid.performItemClick(null, 0, 0);
        String emoticon = (String) grid.getItemAtPosition(0);
        EditText input = (EditText) chat.findViewById(R.id.chatEditTextSend);
        input.append(" hello");
        // Exactly one span over the whole input means the emoticon is drawn as a centered span
        // while the appended words stay plain text.
        assertEquals(1, input.getText().getSpans(0, input.length(), RelativeCenterSpannable.class).length);
        // The emoticon button toggles the panel, so this second click hides it.
        chat.findViewById(R.id.chatBtnEmoticons).performClick();
        assertFalse(grid.isShown());
        chat.findViewById(R.id.chatBtnSend).performClick();
        // The input is cleared at once, before the sent item reaches the adapter.
        assertEquals("", input.getText().toString());
        await(() -> adapter().getItemCount() == 1);
        ChatItem sent = adapter().getItem(0);
        // The body is the emoticon's text followed by the appended words, for example emoticon + "
        // hello".
        assertEquals(emoticon + " hello", sent.body);
        assertTrue(sent.outgoing);
        // not connected: the service marks it failed, so the row offers retry and delete
        assertEquals(View.VISIBLE, adapter().holders.get(sent.messageId).failedIcon.getVisibility());
        // the panel's last entries are sticker names, sent at once
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // A sticker adds the second row without the send button being pressed.
        await(() -> adapter().getItemCount() == 2);
        assertEquals(ItemType.ITEM_STICKER, adapter().getItem(1).getItemType());
    }

    @Test
    public void showsIncomingMessagesTypingAndReadStatus() throws Exception {
        connect();
        // Stored before the chat opens, this outgoing item becomes row 0 and is the one the
        // displayed marker below refers to.
        ChatItem mine = item(peer, ItemType.ITEM_TEXT, "mine");
        // the user opens the chat from Home, whose chat list stays on the bus behind it
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup().pause().stop();
        open(peer);
        await(() -> adapter().getItemCount() == 1);
        // Row 1 shows the sticker's name "smile" as its caption.
        receive(ItemType.ITEM_STICKER, "smile");
        await(() -> adapter().getItemCount() == 2);
        assertEquals("smile", ((TextView) row(1).findViewById(R.id.tvCaption)).getText().toString());

        View typing = chat.findViewById(R.id.ivTyping);
        // Composing shows the typing indicator and paused hides it; await is needed because the
        // stanzas arrive on the connection's thread.
        fromPeer(null, new ChatStateExtension(ChatState.composing));
        await(() -> typing.getVisibility() != View.GONE);
        fromPeer(null, new ChatStateExtension(ChatState.paused));
        await(() -> typing.getVisibility() == View.GONE);

        // Before any marker the outgoing row shows one check mark; a displayed marker carrying its
        // messageId turns it into two.
        assertEquals("\u2713", ((TextView) row(0).findViewById(R.id.tvStatus)).getText().toString());
        fromPeer(null, StandardExtensionElement.builder("displayed", "urn:xmpp:chat-markers:0")
                .addAttribute("id", mine.messageId).build());
        await(() -> "\u2713\u2713".contentEquals(((TextView) row(0).findViewById(R.id.tvStatus)).getText()));
        // a stopped chat leaves the notification of a new message in place, plays no in-chat sound
        // and sends no read marker
        StanzaCollector markers = peerConn.createStanzaCollector(new StanzaExtensionFilter("displayed", "urn:xmpp:chat-markers:0"));
        ShadowSoundPool sounds = sounds();
        controller.pause().stop();
        // The id of this first background message is kept to match the marker sent when the chat
        // comes back.
        String later = fromPeer("later", new ChatStateExtension(ChatState.active));
        // the main thread runs while the messages arrive, as on a device; the second updates it
        await(() -> adapter().getItemCount() == 3);
        fromPeer("again", new ChatStateExtension(ChatState.active));
        await(() -> adapter().getItemCount() == 4);
        assertNull(markers.nextResult(1000));
        idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Both background messages share one notification, and its number field counts them as 2.
        assertEquals(2, shadowOf(notifications).getAllNotifications().get(0).number);
        assertFalse(sounds.wasResourcePlayed(R.raw.received_message_adjusted));
        // back in front: the unread bar over the new messages, their read markers, no notification
        controller.restart().resume();
        // Rows 0 and 1 are the earlier messages, so the unread bar sits on row 2, the first
        // message that arrived while stopped.
        await(() -> row(2).findViewById(R.id.tvUnreadBar).getVisibility() == View.VISIBLE);
        // The first displayed marker the peer receives names "later", the earliest of the unread
        // messages.
        assertEquals(later, ((StandardExtensionElement) markers.nextResult(10000)
                .getExtensionElement("displayed", "urn:xmpp:chat-markers:0")).getAttributeValue("id"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // a reopened chat shows the stored status
        controller.pause().stop();
        controller.destroy();
        // The chat is destroyed and opened again, so the double mark can only come from the stored
        // item and not from the old views.
        open(peer);
        await(() -> adapter().getItemCount() == 4
                && "\u2713\u2713".contentEquals(((TextView) row(0).findViewById(R.id.tvStatus)).getText()));
        // Home was kept in the background for the whole test and is torn down here.
        home.destroy();
    }

    @Test
    public void chatUnderAnotherChatLeavesItsMessagesUnread() throws Exception {
        connect();
        contact(OTHER, "Carol");
        open(peer);
        // open replaces controller and chat, so Bob's controller is kept to return to later.
        ActivityController<Chat> bob = controller;
        // the user leaves the app, then Carol's notification opens her chat on top of Bob's
        bob.pause().stop();
        open(OTHER);
        StanzaCollector markers = peerConn.createStanzaCollector(new StanzaExtensionFilter("displayed", "urn:xmpp:chat-markers:0"));
        ShadowSoundPool sounds = sounds();
        receive(ItemType.ITEM_TEXT, "one");
        receive(ItemType.ITEM_TEXT, "two");
        // Messages for Bob that arrive while Carol's chat is in front show a toast ending in their
        // body; waiting for ": two" ensures both were handled.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": two"));
        // Bob's chat is stopped, so neither a read marker nor the in-chat sound may follow.
        assertNull(markers.nextResult(1000));
        assertFalse(sounds.wasResourcePlayed(R.raw.received_message_adjusted));
        // back in Bob's chat: the unread bar over both
        controller.pause().stop().destroy();
        controller = bob;
        chat = bob.get();
        bob.restart().resume();
        // Both messages arrived while Bob's chat was stopped, so the unread bar sits on row 0.
        await(() -> adapter().getItemCount() == 2 && row(0).findViewById(R.id.tvUnreadBar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void copiesDeletesAndClears() {
        item(PEER, ItemType.ITEM_TEXT, "one");
        item(PEER, ItemType.ITEM_TEXT, "two");
        item(PEER, ItemType.ITEM_TEXT, "three");
        open(PEER);
        // The three items were stored before the chat opened and appear in that order.
        await(() -> adapter().getItemCount() == 3);
        // The long click opens the context menu for the row; the menu choice is then delivered
        // directly as a RoboMenuItem holding only its id.
        assertTrue(row(0).performLongClick());
        chat.onContextItemSelected(new RoboMenuItem(R.id.menu_chat_copy_text));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(0).performLongClick();
        // Deleting asks first, and confirm presses the positive button.
        chat.onContextItemSelected(new RoboMenuItem(R.id.menu_chat_delete));
        confirm();
        await(() -> adapter().getItemCount() == 2);

        row(0).performLongClick();
        // Multi-select starts with the long-clicked row selected, so clicking row 1 makes the
        // count 2.
        chat.onContextItemSelected(new RoboMenuItem(R.id.menu_chat_select_multiple));
        row(1).performClick();
        assertEquals(2, ChatAdapter.getSelectedCount());
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_chat_delete_multiple));
        confirm();
        // Deleting the selection empties the list and also turns multi-select off.
        await(() -> adapter().getItemCount() == 0);
        assertFalse(adapter().multiSelect);

        // This item is stored after the list is emptied, so the clear below is checked against the
        // store rather than the adapter.
        item(PEER, ItemType.ITEM_TEXT, "four");
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.chatMenuClear));
        confirm();
        assertTrue(stored(PEER).isEmpty());
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog and then calls idle; the
     * tests call it after each delete, clear or mute prompt.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void forwardsToChosenContacts() throws Exception {
        connect();
        Contact carol = contact(OTHER, "Carol");
        // A received location carrying an address extra, stored before the chat opens.
        receive(ItemType.ITEM_LOCATION, "location", "address", "Main street");
        open(peer);
        await(() -> adapter().getItemCount() == 1);
        row(0).performLongClick();
        chat.onContextItemSelected(new RoboMenuItem(R.id.menu_chat_forward));
        // Forwarding starts ContactsChooser for a result instead of sending at once.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ContactsChooser.class.getName(), chooser.getComponent().getClassName());
        ArrayList<Contact> chosen = new ArrayList<>();
        chosen.add(carol);
        // The chooser's answer is a list under "selected_contacts"; forwarding stores an outgoing
        // copy of the same item type in Carol's chat, so the store is polled.
        shadowOf(chat).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().putExtra("selected_contacts", chosen));
        await(() -> stored(OTHER).size() == 1);
        assertEquals(ItemType.ITEM_LOCATION, stored(OTHER).get(0).getItemType());
        assertTrue(stored(OTHER).get(0).outgoing);
    }

    @Test
    public void hiddenContactCanBeBlockedAndDraftSurvives() {
        Contact hidden = App.getContact(PEER);
        hidden.setIsHidden(true);
        // Marking the contact hidden is what shows the add and block bar when the chat opens.
        App.saveContact(hidden, false);
        open(PEER);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llAddBlockContact).getVisibility());
        chat.findViewById(R.id.btChatAdd).performClick();
        Intent add = shadowOf(chat).getNextStartedActivity();
        // The add intent carries the contact's name and number from the base class's data.
        assertEquals("Bob", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+bob", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        chat.findViewById(R.id.btChatBlock).performClick();
        Intent block = shadowOf(chat).getNextStartedActivity();
        assertEquals(BlockOrDeleteContact.class.getName(), block.getComponent().getClassName());
        // The block screen receives the contact's JID under "contact".
        assertEquals(PEER, block.getStringExtra("contact"));

        ((EditText) chat.findViewById(R.id.chatEditTextSend)).setText("draft");
        // Destroying the chat saves the unsent text to the contact's message input state, and
        // reopening puts it back in the input.
        controller.pause().stop().destroy();
        assertEquals("draft", App.getContact(PEER).getMessageInputState());
        open(PEER);
        assertEquals("draft", ((EditText) chat.findViewById(R.id.chatEditTextSend)).getText().toString());
    }

    @Test
    public void channelCanBeMutedAndUnmuted() {
        // A conference JID, opened unconnected.
        String channel = "channel1@conference.localhost";
        open(channel);
        // recreate builds a new activity instance, so chat is reassigned to it.
        chat = controller.recreate().get(); // a rotation keeps the channel's placeholder contact
        TextView mute = (TextView) chat.findViewById(R.id.btnMuteThisChannel);
        assertTrue(mute.isShown());
        assertEquals(chat.getString(R.string.chat_pane_channel_mute), mute.getText().toString());
        // Muting goes through a confirm dialog, and only then does the button read unmute.
        mute.performClick();
        idle();
        confirm();
        await(() -> chat.getString(R.string.chat_pane_channel_unmute).contentEquals(mute.getText()));
        // Unmuting flips the text back with no confirm step.
        mute.performClick();
        await(() -> chat.getString(R.string.chat_pane_channel_mute).contentEquals(mute.getText()));
    }

    @Test
    public void startsGroupChatWithChosenContacts() throws Exception {
        connect();
        // Granted so that the contacts chooser can run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        open(peer);
        StanzaCollector invites = peerConn.createStanzaCollector(new StanzaExtensionFilter(new MUCUser()));
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.chatMenuStart));
        // ContactsChooser is built from the intent the chat started, so it runs as the app would
        // launch it.
        Activity chooser = Robolectric.buildActivity(ContactsChooser.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.btChooserDone).performClick();
        // Done creates the room off the main thread and then starts its chat, so the test waits
        // for that start.
        await(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        String room = shadowOf(chooser).getNextStartedActivity().getStringExtra("contact");
        // The room's JID comes from the "contact" extra of the started chat, and the invite the
        // peer receives comes from that room.
        assertEquals(room, invites.nextResult(10000).getFrom().toString());
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peerConn).getMultiUserChat(JidCreate.entityBareFrom(room));
        // The peer joins with its JID's local part as nickname, for example "bob@host" gives
        // "bob".
        muc.join(Resourcepart.from(peer.split("@")[0]));
        muc.nextMessage(10000); // the room's subject
        // the members by the names the app knows
        ListView members = (ListView) Robolectric.buildActivity(GroupDetails.class,
                new Intent(app, GroupDetails.class).putExtra("contact", room)).setup().get().findViewById(R.id.list);
        // Bob is one of the first two members, but the order is not fixed.
        assertTrue("Bob".equals(members.getItemAtPosition(0)) || "Bob".equals(members.getItemAtPosition(1)));
        // messages go both ways; sending plays the send sound
        open(room);
        // Taken after the room opens, so only sounds played from here on count.
        ShadowSoundPool sounds = sounds();
        ((EditText) chat.findViewById(R.id.chatEditTextSend)).setText("hi all");
        chat.findViewById(R.id.chatBtnSend).performClick();
        assertEquals("hi all", muc.nextMessage(10000).getBody());
        await(() -> sounds.wasResourcePlayed(R.raw.send_message_adjusted));
        muc.sendMessage("hello");
        // The room shows both the app's own message and the peer's "hello".
        await(() -> adapter().getItemCount() == 2);
    }

    /** The sounds played from now on. */
    static ShadowSoundPool sounds() throws Exception {
        Field pool = SoundManager.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(SoundManager.getInstance()));
        sounds.clearPlayed();
        return sounds;
    }

    @Test
    public void downloadsThenOpensIncomingMedia() throws Exception {
        connect();
        // An image not yet downloaded, with mediaId "m1", so its row offers the download button.
        ChatItem image = receive(ItemType.ITEM_IMAGE, "image", "mediaId", "m1", "ext", "jpg");
        // audio and video as downloaded
        ChatItem audio = receive(ItemType.ITEM_AUDIO, "audio");
        // Giving audio and video a local file and saving them makes the chat treat them as already
        // downloaded.
        audio.localPath = mediaFile(app, "a.m4a");
        AvatarImageUtils.saveChatItem(audio);
        ChatItem video = receive(ItemType.ITEM_VIDEO, "video");
        video.localPath = mediaFile(app, "v.mp4");
        AvatarImageUtils.saveChatItem(video);
        open(peer);
        await(() -> adapter().getItemCount() == 3);

        View download = row(0).findViewById(R.id.ivItemStartDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llTransfer).getVisibility());
        // Waits for the started download to end before its result is delivered by hand below.
        await(() -> !AvatarImageUtils.isDownloading(image.messageId, false));
        // what AvatarUtils reports once the file is stored
        File file = AvatarImageUtils.getMediaFile(image);
        // Three bytes are written so the file exists before the result event points at it.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        chat.onMediaDownloadResultListener(new ChatItemDownloadProgressEvent(image.messageId,
                MediaDownloadOperation.DOWNLOAD_START_IMAGE, 100, file, "jpg", Uri.fromFile(file).toString(), true, false));
        // A finished image download opens the file in an ACTION_VIEW intent.
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());

        // Registers a 3000 ms duration for the audio file so ShadowMediaPlayer can prepare it;
        // clicking the row then makes it the adapter's playing item.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.fromFile(new File(audio.localPath))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(1).performClick();
        assertEquals(audio.messageId, adapter().playingId);

        // The play icon starts Video with the file's URI as a string extra.
        row(2).findViewById(R.id.ivItemPlay).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(Video.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(video.localPath)).toString(), play.getStringExtra("video_uri"));

        // an audio whose media the server no longer has says so
        receive(ItemType.ITEM_AUDIO, "audio", "mediaId", "gone", "ext", "m4a");
        await(() -> adapter().getItemCount() == 4);
        row(3).performClick();
        await(() -> chat.getString(R.string.chat_media_missing)
                .contentEquals(((TextView) row(3).findViewById(R.id.tvAudioTime)).getText()));
    }

    /**
     * Writes three bytes to a file in the app's files directory, replacing any file with that
     * name, and returns its path as stored in localPath.
     */
    static String mediaFile(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file.getPath();
    }
}
