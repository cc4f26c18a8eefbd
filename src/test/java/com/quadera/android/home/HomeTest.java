package com.quadera.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.AccountIsLocked;
import com.quadera.android.activity.AccountRegisterOtherDevice;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.ContactDetails;
import com.quadera.android.activity.Home;
import com.quadera.android.activity.PhoneContactDetails;
import com.quadera.android.activity.VersionOutDate;
import com.quadera.android.adapter.HomePagerAdapter;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.StaticValues;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.xmpp.XMPPService;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1, 4, 5 and 16: Home of a registered user with its tabs, and the account-status redirects.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200 && App.getEventBus().a(StaticValues.class) == null; i++) {
            Thread.sleep(50);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
        PreferenceUtils.putString("registration_jid", "me@localhost");
    }

    static ChatEntry entry(String jid, String name, int unread) {
        ChatEntry entry = new ChatEntry();
        entry.contactId = jid;
        entry.name = name;
        entry.lastMessage = "hi " + name;
        entry.lastMessageTime = new Date();
        entry.unreadCount = unread;
        App.getDaoSession().chatEntryDao.insert(entry);
        return entry;
    }

    Home open() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static HomePagerAdapter pager(Home home) {
        return (HomePagerAdapter) ((ViewPager) home.findViewById(R.id.homePager)).getAdapter();
    }

    @Test
    public void homeListsChatsAndContactsAndOpensThem() {
        Contact bob = new Contact("bob@localhost", "Bob");
        bob.setQuaderaPhoneNumberNormalized("+441234");
        App.saveContact(bob, false);
        Contact carol = new Contact("447000@localhost", "Carol");
        ConcurrentHashMap<String, Contact> book = new ConcurrentHashMap<>();
        book.put("carolKey", carol);
        App.setContactsCache(book);
        entry("bob@localhost", "Bob", 2);
        entry("dan@localhost", "Dan", 0);

        Home home = open();
        HomePagerAdapter adapter = pager(home);
        RecyclerView chats = (RecyclerView) adapter.fragments[0].getView().findViewById(R.id.chatList);
        assertEquals(2, chats.getAdapter().getItemCount());
        assertEquals("1", adapter.firstTabBadge.getText().toString());
        assertEquals(View.VISIBLE, adapter.firstTabBadge.getVisibility());

        View row = chats.getChildAt(0);
        assertTrue(row != null);
        row.findViewById(R.id.viewChatListItem).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Chat.class.getName(), started.getComponent().getClassName());

        ListView contacts = (ListView) adapter.fragments[1].getView().findViewById(R.id.list);
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals(bob, contacts.getAdapter().getItem(0));
        contacts.performItemClick(null, 0, 0);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("bob@localhost", started.getStringExtra("contact"));
        contacts.performItemClick(null, 1, 1);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(PhoneContactDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("carolKey", started.getStringExtra("contact"));
    }

    @Test
    public void connectionStatusShowsBannerOrLeaves() {
        Class<?>[] screens = {AccountIsLocked.class, AccountIsLocked.class, AccountRegisterOtherDevice.class, VersionOutDate.class};
        for (int status = 5; status <= 8; status++) {
            Home home = open();
            App.getEventBus().b(new ConnectionStatusEvent(status));
            assertEquals(screens[status - 5].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
        }
        Home home = open();
        App.getEventBus().b(new ConnectionStatusEvent(3));
        assertEquals(app.getString(R.string.connecting), ((TextView) home.findViewById(R.id.connectionIndicator)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.connectionIndicatorLayout).getVisibility());
        App.getEventBus().b(new ConnectionStatusEvent(9));
        assertTrue(home.isFinishing());
        assertNull(PreferenceUtils.getString("registration_jid", null));
    }
}
