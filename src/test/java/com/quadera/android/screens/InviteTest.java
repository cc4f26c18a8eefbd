/*
 * Checks each way InviteToQuadera sends an invitation: email, SMS, the clipboard and installed
 * share apps. open builds the screen in one of two modes. Given a contact, it sets invitation_mode
 * 0 plus the serialized contact; given null, it passes no extras. clickView presses a view and
 * returns the intent the activity started, so each test inspects the outgoing intent directly.
 * Results from sub-screens are fed back with receiveResult to drive the next step. Messages are
 * only checked for containing LINK.
 */
package com.quadera.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quadera.android.activity.ChooseToInvite;
import com.quadera.android.activity.ContactDetailChooser;
import com.quadera.android.activity.InviteToQuadera;
import com.quadera.android.activity.InviteToQuaderaText;
import com.quadera.android.activity.InviteToQuaderaThanksScreen;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.ContactDetail;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Each invite method produces its intent with the invite message. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * Every invite text must contain this download address. The tests use contains rather than
     * equality, so the rest of the wording can change.
     */
    static final String LINK = "http://127.0.0.1:18080/download";

    /**
     * Builds one ContactDetail per value, each labelled mobile. With no arguments it returns an
     * empty list, which is how a contact without phones or emails is made.
     */
    static ArrayList<ContactDetail> details(String... headers) {
        ArrayList<ContactDetail> list = new ArrayList<>();
        for (String h : headers)
            list.add(new ContactDetail(h, "mobile"));
        return list;
    }

    /**
     * Without a contact the intent has no extras at all, which puts the screen in its mode without
     * a chosen recipient.
     */
    static InviteToQuadera open(Contact contact) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InviteToQuadera.class);
        if (contact != null)
            i.putExtra("invitation_mode", 0).putExtra("contact", contact);
        return Robolectric.buildActivity(InviteToQuadera.class, i).setup().get();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started intent is seen only
     * once. It returns null if the click started nothing.
     */
    static Intent clickView(Activity a, View v) {
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    static Contact contact(ArrayList<ContactDetail> phones, ArrayList<ContactDetail> emails) {
        Contact c = new Contact(null, "Ann Lee");
        c.setContactDetailsPhoneNumbers(phones);
        c.setContactDetailsEmails(emails);
        return c;
    }

    @Test
    public void singleContactEmailWithOneAddressOpensMail() {
        // With no phone numbers the SMS button is GONE. With exactly one address, ACTION_SENDTO on
        // mailto: goes straight to mail, with that address in EXTRA_EMAIL.
        InviteToQuadera a = open(contact(details(), details("ann@example.org")));
        assertEquals(View.GONE, a.findViewById(R.id.invBtnSMS).getVisibility());
        Intent mail = clickView(a, a.findViewById(R.id.invBtnEmail));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
    }

    @Test
    public void singleContactSmsWithSeveralNumbersAsksWhichOne() {
        // Two numbers lead through ContactDetailChooser. Clicking position 1 picks the second
        // number, and the invite screen then starts smsto: with that number and the message in
        // sms_body.
        InviteToQuadera a = open(contact(details("+441111111", "+442222222"), details()));
        Intent chooser = clickView(a, a.findViewById(R.id.invBtnSMS));
        assertEquals(ContactDetailChooser.class.getName(), chooser.getComponent().getClassName());
        ContactDetailChooser c = Robolectric.buildActivity(ContactDetailChooser.class, chooser).setup().get();
        ListView list = c.findViewById(R.id.detailsList);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        // The chooser's result intent is delivered to the invite screen by hand. That delivery is
        // what makes the invite screen start the SMS intent read next.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:+442222222", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(LINK));
    }

    @Test
    public void multipleModeChoosesRecipientsByMethod() {
        // Without a contact, both email and SMS open ChooseToInvite. They differ only in
        // invitation_method: 0 for email, 1 for SMS.
        InviteToQuadera a = open(null);
        Intent email = clickView(a, a.findViewById(R.id.invBtnEmail));
        assertEquals(ChooseToInvite.class.getName(), email.getComponent().getClassName());
        assertEquals(0, email.getIntExtra("invitation_method", -1));
        assertEquals(1, clickView(a, a.findViewById(R.id.invBtnSMS)).getIntExtra("invitation_method", -1));
        // An OK from ChooseToInvite closes the invite screen.
        shadowOf(a).receiveResult(email, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void clipboardGetsTheMessage() {
        InviteToQuadera a = open(null);
        // Clicking writes the message as the first item of the primary clip.
        a.findViewById(R.id.invBtnClipboard).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains(LINK));
    }

    @Test
    public void installedMessagingAppsGetButtons() throws Exception {
        // Registers two packages, each with a Share activity that accepts ACTION_SEND for plain
        // text and images. The count check below expects one button in appsContainer per package.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : new String[] { "com.whatsapp", "com.facebook.orca" }) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Share");
            pm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataType("text/plain");
            f.addDataType("image/*");
            pm.addIntentFilterForActivity(cn, f);
        }
        // The screen is opened with the intent SettingsTest.fromQuaderaChat builds for the chats
        // share item, rather than through open.
        InviteToQuadera a = Robolectric.buildActivity(InviteToQuadera.class, SettingsTest.fromQuaderaChat(R.id.chatsShare)).setup().get();
        LinearLayout apps = a.findViewById(R.id.appsContainer);
        assertEquals(2, apps.getChildCount());
        // Direct share, then the thanks screen.
        Intent share = clickView(a, apps.getChildAt(0));
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
        // the receiving app opens the attached image from the installed package
        a.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).close();
        // A RESULT_OK from the share app makes the invite screen start
        // InviteToQuaderaThanksScreen.
        shadowOf(a).receiveResult(share, Activity.RESULT_OK, null);
        assertEquals(InviteToQuaderaThanksScreen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Other apps: the text is edited first.
        Intent edit = clickView(a, apps.getChildAt(1));
        assertEquals(InviteToQuaderaText.class.getName(), edit.getComponent().getClassName());
        InviteToQuaderaText t = Robolectric.buildActivity(InviteToQuaderaText.class, edit).setup().get();
        // Send starts the share in the second package and sets RESULT_OK on the text screen.
        t.findViewById(R.id.btnInviteSend).performClick();
        Intent sent = shadowOf(t).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
    }
}
