/*
 * Checks PhoneContactDetails against a contacts provider declared here. Phonebook is registered
 * under ContactsContract.AUTHORITY and answers every query from its static fields, so each test
 * sets name, phones and emails before calling open. open refreshes App's contacts cache from the
 * provider and waits until lookup key lk1 is cached. It then launches the screen and waits until
 * the phone-book read enables Invite. The tests check the detail list, the invite and edit
 * intents, and that an edited name survives a change notification and a recreate.
 */
package com.quadera.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.InviteToQuadera;
import com.quadera.android.activity.PhoneContactDetails;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.ChatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A phone-book contact's numbers and emails, read from the phone book, edit and invite. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactDetailsTest {
    /**
     * A lookup URI for key lk1 ending in 7. The edit intent must carry it, and the editor's result
     * hands it back.
     */
    static final String URI = "content://com.android.contacts/contacts/lookup/lk1/7";

    /** The phone book: numbers and emails of the contact with lookup key lk1. */
    public static class Phonebook extends ContentProvider {
        /**
         * These are static, so tests can change the answers while the provider instance reads
         * them. Tests in the class share the fields, which is why open resets name each time.
         */
        static String name = "Ann Lee";
        static String[] phones = {};
        static String[] emails = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // the contact's own URI (what the editor returns) answers its lookup key
            MatrixCursor c = new MatrixCursor(projection == null ? new String[] { ContactsContract.Contacts.LOOKUP_KEY } : projection);
            // Queries are told apart by their shape. No projection gets a single lk1 column row.
            // Four columns with no arguments is the contact listing: key, name, one number and 7.
            // Arguments beginning with lk1 ask for details, phones when the path contains phones
            // and emails otherwise, one row per value with 2 beside it. Anything else gets an
            // empty cursor.
            if (projection == null)
                c.addRow(new Object[] { "lk1" });
            else if (args == null && projection.length == 4)
                c.addRow(new Object[] { "lk1", name, "+447700900001", 7 });
            else if (args != null && "lk1".equals(args[0]))
                for (String value : uri.getPath().contains("phones") ? phones : emails)
                    c.addRow(new Object[] { value, 2 });
            return c;
        }

        /**
         * getType and the write methods change nothing, so every query keeps returning what the
         * static fields hold.
         */
        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static ActivityController<PhoneContactDetails> open(String[] phones, String[] emails) throws Exception {
        Phonebook.name = "Ann Lee";
        Phonebook.phones = phones;
        Phonebook.emails = emails;
        // A Phonebook is registered on each call, after the statics are set, so the cache refresh
        // and the screen read these values.
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // The contact reaches the contacts cache from the phone book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ChatUtils.refreshContacts(false);
        // The cache fills asynchronously, so it is polled up to 100 times at 50 ms, about five
        // seconds, for key lk1. The screen is opened when the loop ends either way.
        for (int n = 0; n < 100 && !App.getContactsCache().containsKey("lk1"); n++)
            Thread.sleep(50);
        // The screen receives only the lookup key and finds the contact in the cache.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhoneContactDetails.class).putExtra("contact", "lk1");
        ActivityController<PhoneContactDetails> controller = Robolectric.buildActivity(PhoneContactDetails.class, i).setup();
        PhoneContactDetails a = controller.get();
        // The details arrive from the phone-book read started in onResume; they enable Invite.
        for (int n = 0; n < 100 && !a.findViewById(R.id.profBtnInvite).isEnabled(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.findViewById(R.id.profBtnInvite).isEnabled());
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.txtName)).getText().toString());
        return controller;
    }

    @Test
    public void contactWithDetailsListsThemAndInvitesOrEdits() throws Exception {
        PhoneContactDetails a = open(new String[] { "+447700900001", "+447700900002" }, new String[] { "ann@example.org" }).get();
        ListView list = a.findViewById(R.id.contactDetailsList);
        // The list always has one row more than the details. Two phones and one email give 1 + 3,
        // and no details give 1 in the next test.
        assertEquals(1 + 3, list.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.userDetailsView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.noUserDetailsView).getVisibility());

        a.findViewById(R.id.profBtnInvite).performClick();
        Intent invite = shadowOf(a).getNextStartedActivity();
        assertEquals(InviteToQuadera.class.getName(), invite.getComponent().getClassName());
        // The default of 1 makes a missing extra fail the check. Mode 0 is the single-contact
        // mode, which InviteToQuadera then serves from the serialized contact with both phone
        // numbers.
        assertEquals(0, invite.getIntExtra("invitation_mode", 1));
        assertEquals(2, ((Contact) invite.getSerializableExtra("contact")).getContactDetailsPhoneNumbers().size());

        a.findViewById(R.id.profBtnEdit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Edit opens the contact's own lookup URI with ACTION_EDIT.
        assertEquals(URI, edit.getDataString());
    }

    @Test
    public void contactWithoutDetailsShowsTheEmptyView() throws Exception {
        PhoneContactDetails a = open(new String[0], new String[0]).get();
        assertEquals(1, ((ListView) a.findViewById(R.id.contactDetailsList)).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.noUserDetailsView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.userDetailsView).getVisibility());
    }

    @Test
    public void editedContactShowsItsNewNameAlsoAfterTurning() throws Exception {
        ActivityController<PhoneContactDetails> controller = open(new String[0], new String[0]);
        PhoneContactDetails a = controller.get();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // App's start ends by observing the address book
        for (int n = 0; n < 100 && shadowOf(resolver).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty(); n++)
            Thread.sleep(50);
        // Edit is started for a result. The provider's name changes before the result arrives, so
        // any later read sees the new name.
        a.findViewById(R.id.profBtnEdit).performClick();
        Phonebook.name = "Ann Smith";
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(URI)));
        // The change notification on the contacts URI reaches the observer that App registered.
        // The new name is then polled with looper idles, about five seconds at most.
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        TextView name = a.findViewById(R.id.txtName);
        for (int n = 0; n < 100 && !"Ann Smith".contentEquals(name.getText()); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ann Smith", name.getText().toString());
        // turned, the screen finds the contact by the URI it keeps
        a = controller.recreate().get();
        // Not finishing shows that the recreated screen found its contact again through the kept
        // URI.
        assertFalse(a.isFinishing());
        assertEquals("Ann Smith", ((TextView) a.findViewById(R.id.txtName)).getText().toString());
    }
}
