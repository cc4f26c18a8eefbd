/*
 * Checks ordering and stored values of the chat list table through greenDAO on Robolectric's
 * SQLite. The plain Application replaces App, so nothing else touches the database. chatList reads
 * entries newest-first by SortKey and closes its lazy list. freshSession loads rows without the
 * identity cache, so the loaded values are those the DAO actually wrote.
 */
package com.quadera.android.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.query.LazyList;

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
        // Each test opens a writable database named quadera-db and a default session on it.
        DaoMaster.DaoOpenHelperBase helper = new DaoMaster.DaoOpenHelper(RuntimeEnvironment.getApplication(), "quadera-db");
        master = new DaoMaster(helper.getWritableDatabase());
        session = master.newSession();
    }

    /** A second session without identity scope, so every load reads the row. */
    private DaoSession freshSession() {
        return master.newSession(IdentityScopeType.None);
    }

    private ChatEntry entry(String jid, Long time) {
        ChatEntry entry = new ChatEntry();
        entry.contactId = jid;
        entry.name = jid;
        // A null time leaves lastMessageTime unset, as for a chat with no messages.
        entry.lastMessageTime = time == null ? null : new Date(time);
        session.chatEntryDao.insert(entry);
        return entry;
    }

    /** The chat list as App and the chats tab query it. */
    private List<String> chatList() {
        // listLazy keeps a cursor open, so the list is closed once the JIDs are copied out.
        LazyList<ChatEntry> list = session.chatEntryDao.queryBuilder().orderDesc(ChatEntryDao.Properties.SortKey).build().listLazy();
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

        // Sort keys 3000, 2000 and 1000 come first, in that order. The entry without a time sorts
        // last, so its SortKey lies below any message time.
        assertEquals(List.of("b@localhost", "d@localhost", "a@localhost", "c@localhost"), chatList());
    }

    @Test
    public void anUpdatedLastMessageMovesTheChatToTheTopAndUnreadNeverGoesBelowZero() {
        ChatEntry a = entry("a@localhost", 1000L);
        entry("b@localhost", 2000L);

        a.lastMessageTime = new Date(5000L);
        a.imageUrl = "file:///avatar.png";
        // A negative unread count is written; the load below expects 0 stored.
        a.unreadCount = -2;
        session.chatEntryDao.updateInTx(a);

        assertEquals(List.of("a@localhost", "b@localhost"), chatList());
        ChatEntry stored = freshSession().chatEntryDao.load(a.id);
        // SortKey follows the new lastMessageTime (5000) after the update, which moves a ahead of
        // b at 2000.
        assertEquals(5000L, stored.sortKey);
        assertEquals("file:///avatar.png", stored.imageUrl);
        assertEquals(0, stored.unreadCount);
    }
}
