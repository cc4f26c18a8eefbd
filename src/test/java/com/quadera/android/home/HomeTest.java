package com.quadera.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.AccountIsLocked;
import com.quadera.android.activity.AccountRegisterOtherDevice;
import com.quadera.android.activity.BlockOrDeleteContact;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.ContactDetails;
import com.quadera.android.activity.GroupDetails;
import com.quadera.android.activity.Home;
import com.quadera.android.activity.PhoneContactDetails;
import com.quadera.android.activity.VersionOutDate;
import com.quadera.android.adapter.HomePagerAdapter;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.screens.PhoneContactDetailsTest;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.xmpp.XMPPService;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Home of a registered user with its tabs, the account-status redirects
 * and a won prize claimed from the prizes tab (backend stand-in on 127.0.0.1:18080).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    App app;
    ServiceController<XMPPService> service;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // App's start runs on a thread that ends by observing the phone book (the bus keeps the
        // last test's events, so those tell nothing).
        for (int i = 0; i < 200 && shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Home and App read the address book, so the contacts permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        service = Robolectric.buildService(XMPPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.get().onBind(null));
        // Marks the user as registered under this JID. Some tests replace it, or expect it to be
        // cleared.
        PreferenceUtils.putString("registration_jid", "me@localhost");
    }

    /** The service's work (a login's contacts sync) ends with the test; so does its static connection. */
    @After
    public void tearDown() throws Exception {
        // A countdown queued behind pending service work makes a login's contacts sync finish (up
        // to 15 seconds) before the service is destroyed.
        CountDownLatch idle = new CountDownLatch(1);
        service.get().execute(idle::countDown);
        assertTrue(idle.await(15, TimeUnit.SECONDS));
        service.destroy();
    }

    /**
     * Inserted with the current time, so entries created later sort first; the unread count is
     * stored as given.
     */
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
        // Runs the work Home posted during setup before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static HomePagerAdapter pager(Home home) {
        // Tab fragments and the first tab's badge are read from the pager's adapter.
        return (HomePagerAdapter) ((ViewPager) home.findViewById(R.id.homePager)).getAdapter();
    }

    @Test
    public void homeListsChatsAndContactsAndOpensThem() throws Exception {
        Contact bob = new Contact("bob@localhost", "Bob");
        bob.setQuaderaPhoneNumberNormalized("+441234");
        App.saveContact(bob, false);
        entry("bob@localhost", "Bob", 2);
        entry("dan@localhost", "Dan", 0);

        Home home = open();
        HomePagerAdapter adapter = pager(home);
        RecyclerView chats = (RecyclerView) adapter.fragments[0].getView().findViewById(R.id.chatList);
        // The count comes from the first child's adapter, which holds the two entries plus one
        // extra row.
        assertEquals("two chats and the ad row", 3, ((ListView) chats.getChildAt(0)).getAdapter().getCount());
        // The badge shows 1: only one chat has unread messages. It counts chats, not messages,
        // since 2 plus 0 would give 2.
        assertEquals("1", adapter.firstTabBadge.getText().toString());
        assertEquals(View.VISIBLE, adapter.firstTabBadge.getVisibility());

        View row = chats.getChildAt(0);
        assertTrue(row != null);
        // The first row belongs to the dan entry: it was inserted last, so its newer time puts it
        // on top. Clicking it opens Chat for that JID.
        row.findViewById(R.id.viewChatListItem).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Chat.class.getName(), started.getComponent().getClassName());
        assertEquals("newest chat first", "dan@localhost", started.getStringExtra("contact"));

        // A phone book of one contact (lookup key lk1), read as App's start reads it (a read still
        // running from the start finds the same); showing the tab (Home's page listener) refreshes it.
        Robolectric.setupContentProvider(PhoneContactDetailsTest.Phonebook.class, ContactsContract.AUTHORITY);
        // Loads the one-contact phone book into App's contacts cache, then waits until the lookup
        // key lk1 is present.
        ChatUtils.refreshContacts(false);
        await(() -> App.getContactsCache().containsKey("lk1"));
        ((ViewPager) home.findViewById(R.id.homePager)).setCurrentItem(1);
        ListView contacts = (ListView) adapter.fragments[1].getView().findViewById(R.id.list);
        // Two rows: the saved app contact first, then the phone book contact.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals(bob, contacts.getAdapter().getItem(0));
        // Row 0, the app contact, opens ContactDetails keyed by JID; row 1 opens
        // PhoneContactDetails keyed by lookup key.
        contacts.performItemClick(null, 0, 0);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("bob@localhost", started.getStringExtra("contact"));
        contacts.performItemClick(null, 1, 1);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(PhoneContactDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("lk1", started.getStringExtra("contact"));
    }

    @Test
    public void connectionStatusShowsBannerOrLeaves() {
        // Indexed by status minus 5: statuses 5 and 6 both open AccountIsLocked, 7 opens
        // AccountRegisterOtherDevice and 8 opens VersionOutDate. Each round opens a fresh Home and
        // expects it to finish.
        Class<?>[] screens = {AccountIsLocked.class, AccountIsLocked.class, AccountRegisterOtherDevice.class, VersionOutDate.class};
        for (int status = 5; status <= 8; status++) {
            Home home = open();
            App.getEventBus().post(new ConnectionStatusEvent(status));
            assertEquals(screens[status - 5].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
        }
        Home home = open();
        // Status 3 keeps Home open and shows the connecting banner.
        App.getEventBus().post(new ConnectionStatusEvent(3));
        assertEquals(app.getString(R.string.connecting), ((TextView) home.findViewById(R.id.connectionIndicator)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.connectionIndicatorLayout).getVisibility());
        // Status 9 finishes Home and clears the registration JID from preferences.
        App.getEventBus().post(new ConnectionStatusEvent(9));
        assertTrue(home.isFinishing());
        assertNull(PreferenceUtils.getString("registration_jid", null));
    }

    static JsonObject http(String method, String path, String body) throws IOException {
        // A body, when given, is written as UTF-8 with output enabled before the response is read.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The \A delimiter reads the whole response as one token, which is parsed as a JSON
        // object. For an error status, HttpURLConnection's getInputStream throws an IOException.
        return JsonParser.parseString(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, idling the main looper each time; fails if the condition
        // never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void prizesTabListsAWonPrizeAndClaimsIt() throws Exception {
        // A random number between 44771000000 and 44778999999, so repeated runs don't reuse a
        // registered number.
        String msisdn = "4477" + (1000000 + new Random().nextInt(8000000));
        // The challenge is the MD5 of the number twice followed by a fixed suffix. Signum 1 keeps
        // the BigInteger positive, and %032x writes it as lowercase hex zero-padded to 32 digits.
        String challenge = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((msisdn + msisdn + "examplechat").getBytes("UTF-8"))));
        // Registration returns a code, which confirm exchanges for a password. Both JID and
        // password go into preferences, so the app logs in as this number.
        String code = http("POST", "/reg/phone/", "phone=" + msisdn + "&challenge=" + challenge).get("code").getAsString();
        PreferenceUtils.putString("registration_jid", msisdn + "@localhost");
        PreferenceUtils.putString("registration_pass", http("POST", "/reg/confirm/", "phone=" + msisdn + "&code=" + code).get("pass").getAsString());
        // Gives this number 42 points, an open draw and one won prize with id p1 on the server.
        http("POST", "/test/prize/" + msisdn, "{points:{points:42},drawStatus:{status:'open'},won:{id:'p1',amazon:'1',buttonText:'Amazon',"
                + "currency:'GBP ',valueNumber:25,time:'1700000000',country:'gb'}}");

        Home home = open();
        ((ViewPager) home.findViewById(R.id.homePager)).setCurrentItem(2);
        // The prizes fragment's view, after switching the pager to page 2.
        View page = pager(home).fragments[2].getView();
        ListView prizes = (ListView) page.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for the single won prize.
        await(() -> prizes.getAdapter().getCount() == 1);
        TextView points = (TextView) page.findViewById(R.id.listHeader);
        // The header shows the server's 42 points, formatted with home_points.
        await(() -> points.getText().toString().equals(app.getString(R.string.home_points, 42)));

        View row = prizes.getAdapter().getView(0, null, prizes);
        // The seeded prize has no bank method, so its bank collect button is gone.
        assertEquals(View.GONE, row.findViewById(R.id.collectPrizeBank).getVisibility());
        // A claim removes the prize from the list and shows home_claim_sent. The server records a
        // claim with id p1 and the method checked below.
        row.findViewById(R.id.collectPrizeAmazon).performClick();
        await(() -> prizes.getAdapter().getCount() == 0);
        assertEquals(app.getString(R.string.home_claim_sent), ShadowToast.getTextOfLatestToast());
        JsonObject claim = http("GET", "/test/prize/" + msisdn, null).getAsJsonArray("claims").get(0).getAsJsonObject();
        assertEquals("p1", claim.get("id").getAsString());
        assertEquals("amazon", claim.get("method").getAsString());

        // A second claim of the same prize is refused (409) and the failure is shown.
        row.findViewById(R.id.collectPrizeAmazon).performClick();
        // Waits for the toast rather than a count, since the list is already empty.
        await(() -> app.getString(R.string.home_claim_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactDetailsOpenChatOrBlockAndGroupsHaveNoBlock() {
        App.saveContact(new Contact("bob@localhost", "Bob"), false);
        Intent intent = new Intent(app, ContactDetails.class).putExtra("contact", "bob@localhost");
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, intent).setup().get();
        assertEquals("Bob", ((TextView) details.findViewById(R.id.txtName)).getText().toString());
        // Block opens BlockOrDeleteContact, then Chat opens Chat with the same JID.
        details.findViewById(R.id.btDetailsBlock).performClick();
        assertEquals(BlockOrDeleteContact.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        details.findViewById(R.id.btDetailsChat).performClick();
        Intent chat = shadowOf(details).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob@localhost", chat.getStringExtra("contact"));

        Contact team = new Contact("team@conference.localhost", "Team", null);
        HashMap<String, String> roles = new HashMap<>();
        roles.put("bob@localhost", "member");
        roles.put("eve@localhost", "visitor");
        // Two role entries, but only the bob JID has a name in the map. The members list below
        // ends up with one row, "Bob".
        team.addParticipants(app, roles, new HashMap<>(Collections.singletonMap("bob@localhost", "Bob")));
        App.saveContact(team, false);
        intent = new Intent(app, GroupDetails.class).putExtra("contact", "team@conference.localhost");
        GroupDetails group = Robolectric.buildActivity(GroupDetails.class, intent).setup().get();
        assertEquals("Team", ((TextView) group.findViewById(R.id.txtName)).getText().toString());
        // Group details hide the block button.
        assertEquals(View.GONE, group.findViewById(R.id.btDetailsBlock).getVisibility());
        ListView members = group.findViewById(R.id.list);
        assertEquals(1, members.getAdapter().getCount());
        assertEquals("Bob", members.getAdapter().getItem(0));
    }
}
