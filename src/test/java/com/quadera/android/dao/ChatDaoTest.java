package com.quadera.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quadera.android.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import b.a.a.c.h;
import b.a.a.c.j;

/**
 * The chat list and chat item tables on Robolectric's SQLite, opened as App.onCreate opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatDaoTest {

    private DaoMaster master;
    private DaoSession session;

    @Before
    public void openDatabase() {
        DaoMaster.DaoOpenHelperBase helper = new DaoMaster.DaoOpenHelper(RuntimeEnvironment.getApplication(), "quadera-db");
        master = new DaoMaster(helper.getWritableDatabase());
        session = new DaoSession(master.a, b.a.a.a.d.Session, master.c);
    }

    /** A second session without identity scope, so every load reads the row. */
    private DaoSession freshSession() {
        return new DaoSession(master.a, b.a.a.a.d.None, master.c);
    }

    private ChatEntry entry(String jid, Long time) {
        ChatEntry entry = new ChatEntry();
        entry.contactId = jid;
        entry.name = jid;
        entry.lastMessageTime = time == null ? null : new Date(time);
        session.chatEntryDao.insert(entry);
        return entry;
    }

    /** The chat list as App and the chats tab query it. */
    private List<String> chatList() {
        h<ChatEntry> list = j.a(session.chatEntryDao).b(ChatEntryDao.Properties.SortKey).b().c();
        List<String> jids = new ArrayList<>();
        for (ChatEntry entry : list) {
            jids.add(entry.contactId);
        }
        list.close();
        return jids;
    }

    @Test
    public void chatListShowsTheNewestLastMessageFirstAndChatsWithoutMessagesLast() {
        entry("a@localhost", 1000L);
        entry("b@localhost", 3000L);
        entry("c@localhost", null);
        entry("d@localhost", 2000L);

        assertEquals(List.of("b@localhost", "d@localhost", "a@localhost", "c@localhost"), chatList());
    }

    @Test
    public void anUpdatedLastMessageMovesTheChatToTheTopAndUnreadNeverGoesBelowZero() {
        ChatEntry a = entry("a@localhost", 1000L);
        entry("b@localhost", 2000L);

        a.lastMessageTime = new Date(5000L);
        a.imageUrl = "file:///avatar.png";
        a.unreadCount = -2;
        session.chatEntryDao.c(new ChatEntry[]{a});

        assertEquals(List.of("a@localhost", "b@localhost"), chatList());
        ChatEntry stored = freshSession().chatEntryDao.load(a.id);
        assertEquals(5000L, stored.sortKey);
        assertEquals("file:///avatar.png", stored.imageUrl);
        assertEquals(0, stored.unreadCount);
    }

    @Test
    public void aChatHasOneEntryAndAReplacedEntryKeepsItsValues() {
        entry("a@localhost", 1000L);
        ChatEntry again = new ChatEntry();
        again.contactId = "a@localhost";
        again.lastMessage = "hi &amp; bye";
        again.lastMessageTime = new Date(4000L);
        again.lastMessageType = AppConstants.ItemType.ITEM_LOCATION.ordinal();
        again.unreadCount = 3;
        again.notSent = true;
        again.avatarColor = "#ff0000";
        again.notificationsEnabled = false;
        session.chatEntryDao.insertOrReplace(again);

        assertEquals(1, session.chatEntryDao.count());
        ChatEntry stored = freshSession().chatEntryDao.loadAll().get(0);
        assertEquals("hi &amp; bye", stored.lastMessage);
        assertEquals(4000L, stored.lastMessageTime.getTime());
        assertEquals(AppConstants.ItemType.ITEM_LOCATION.ordinal(), stored.lastMessageType);
        assertEquals(3, stored.unreadCount);
        assertTrue(stored.notSent);
        assertEquals("#ff0000", stored.avatarColor);
        assertFalse(stored.notificationsEnabled);
        assertNull(stored.name);
    }

    @Test
    public void aChatItemKeepsEveryColumnAndACancelledUploadIsSaved() {
        ChatItem item = new ChatItem(1234L, false);
        item.chatJid = "b@localhost";
        item.setTo("b@localhost/phone");
        item.setItemType(AppConstants.ItemType.ITEM_VIDEO);
        item.localPath = "/sdcard/v.mp4";
        item.contentUri = "content://media/1";
        item.fileExt = "mp4";
        item.duration = "5000";
        item.mediaId = "m1";
        item.isGroup = true;
        item.participantName = "Ann";
        item.latitude = "1.5";
        session.chatItemDao.insert(item);

        // Chat's cancel button: transferState 2 is written with c(...)
        item.transferState = 2;
        session.chatItemDao.c(new ChatItem[]{item});

        ChatItem stored = freshSession().chatItemDao.load(item.id);
        assertEquals(item.messageId, stored.messageId);
        assertTrue(stored.outgoing);
        assertFalse(stored.sent);
        assertEquals(1234L, stored.timestamp);
        assertEquals("b@localhost/phone", stored.getTo());
        assertEquals(AppConstants.ItemType.ITEM_VIDEO, stored.getItemType());
        assertEquals("/sdcard/v.mp4", stored.localPath);
        assertEquals("content://media/1", stored.contentUri);
        assertEquals("mp4", stored.fileExt);
        assertEquals("5000", stored.duration);
        assertEquals("m1", stored.mediaId);
        assertTrue(stored.isGroup);
        assertEquals("Ann", stored.participantName);
        assertEquals("1.5", stored.latitude);
        assertNull(stored.body);
        assertEquals(2, stored.transferState);
    }
}
