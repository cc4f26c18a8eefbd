/*
 * Robolectric tests that open SettingsControler with an int under the "settings_fragment_key"
 * extra and check which page it shows. open builds and sets up the activity for one key, and text
 * reads a TextView by id. eachPageOpensWithItsTitleAndContent seeds preferences, a blocked contact
 * and a muted entry before it opens any page. anyOtherKeyLogsOut checks that keys outside the page
 * table end in logout. fromQuaderaChat binds a real XMPPService so that the service account's chat
 * shows its bar, clicks one bar button and returns the intent it starts; the feedback test opens
 * settings from that intent and needs the local backend and its data folder.
 */
package com.quadera.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.Registration;
import com.quadera.android.activity.SettingsControler;
import com.quadera.android.activity.UrlView;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.xmpp.XMPPService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings pages by settings_fragment_key, logout and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() runs the whole create/start/resume sequence, so the page's logic has already run
     * when this returns; a key that makes the activity finish still returns it, which is why
     * callers check isFinishing.
     */
    static SettingsControler open(int key) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsControler.class).putExtra("settings_fragment_key", key);
        return Robolectric.buildActivity(SettingsControler.class, i).setup().get();
    }

    /** The service account's chat (XMPPService bound as the host does) shows its bar; a bar button's click. */
    static Intent fromQuaderaChat(int button) {
        Application app = RuntimeEnvironment.getApplication();
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        // Robolectric does not route bindService to a real service by itself; registering this
        // service's binder lets a bind to XMPPService made by the app receive it, so the chat
        // screen sees a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
        // The "contact" extra is the jid PreferenceUtils gives for the service account, which is
        // the chat that carries the bar.
        Chat chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("contact", PreferenceUtils.getQuaderaJid())).setup().get();
        // The visibility check comes before the click, so a bar that never shows fails here rather
        // than as a missing intent.
        assertTrue(chat.findViewById(R.id.llChatsShare).isShown());
        chat.findViewById(button).performClick();
        // Returns and removes the next intent this chat activity started, or null if the click
        // started none.
        return shadowOf(chat).getNextStartedActivity();
    }

    /**
     * Casts without checking: an id that is not a TextView throws ClassCastException, and an id
     * absent from the page gives a NullPointerException.
     */
    static String text(SettingsControler a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPageOpensWithItsTitleAndContent() {
        // Seeds every page's content before the loop: phone number and name for the account page,
        // one blocked contact for privacy, one muted entry for notifications.
        PreferenceUtils.putString("registration_phone_number", "+447700900123");
        PreferenceUtils.putString("registration_name", "Ann");
        Contact blocked = new Contact("447700900999@localhost", "Bob Blocked");
        blocked.setBlocked(true);
        App.saveContact(blocked);
        // commit writes synchronously, so the value is in place before any page opens; the key
        // "muted_news@localhost" is expected to appear on the notifications page as the row
        // "news@localhost".
        RuntimeEnvironment.getApplication().getSharedPreferences("quadera_prefs", 0).edit().putBoolean("muted_news@localhost", true).commit();
        // Each pair is {key, expected title resource}; keys left out of this table, such as 1 and
        // 5, are covered by anyOtherKeyLogsOut.
        int[][] pages = { { 0, R.string.settings_account }, { 2, R.string.settings_chats }, { 3, R.string.settings_privacy },
                { 4, R.string.settings_notifications }, { 6, R.string.settings_about }, { 7, R.string.settings_help },
                { 9, R.string.settings_feedback }, { 10, R.string.settings_facebook_title } };
        for (int[] page : pages) {
            SettingsControler a = open(page[0]);
            // Every listed key must keep the activity open; a finishing activity would mean the
            // key fell through to the logout path.
            assertFalse(a.isFinishing());
            assertEquals(a.getString(page[1]), a.getTitle().toString());
            switch (page[0]) {
                case 0:
                    assertEquals("+447700900123", text(a, R.id.txtAccountNumber));
                    assertEquals("Ann", text(a, R.id.txtAccountName));
                    break;
                // Privacy and notifications share the blockedList view id; privacy lists the
                // blocked contact by name and notifications lists the muted jid, one row each.
                case 3:
                case 4:
                    ListView list = a.findViewById(R.id.blockedList);
                    assertEquals(1, list.getCount());
                    assertEquals(page[0] == 3 ? "Bob Blocked" : "news@localhost", list.getItemAtPosition(0));
                    break;
                case 6:
                    assertEquals("Version 1.0 (1)", text(a, R.id.txtVersion));
                    break;
                case 7:
                    // The help button only starts an activity; that intent is replayed into
                    // UrlView, whose WebView must have loaded the backend's /help address.
                    a.findViewById(R.id.btnHelpOpen).performClick();
                    Intent help = shadowOf(a).getNextStartedActivity();
                    UrlView web = Robolectric.buildActivity(UrlView.class, help).setup().get();
                    assertEquals("http://127.0.0.1:18080/help", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
                    break;
                case 10:
                    // With no Facebook account linked, the state text reads as not connected and
                    // the disconnect button stays disabled.
                    assertEquals(a.getString(R.string.settings_facebook_not_connected), text(a, R.id.txtFacebookState));
                    assertFalse(a.findViewById(R.id.btnFbDisconnect).isEnabled());
                    break;
            }
        }
    }

    @Test
    public void chatSettingsChangeWhatChatReads() {
        // Checked before the page opens, so the later false can only come from unchecking the box.
        assertTrue(PreferenceUtils.isSoundEnabled());
        SettingsControler a = open(2);
        CheckBox typing = a.findViewById(R.id.chkTypingStatus);
        // The checkbox starts out mirroring the stored preference.
        assertEquals(PreferenceUtils.isTypingStatusEnabled(), typing.isChecked());
        // Flipping the current state works whatever the default is; the preference must change on
        // the toggle alone, since no save button is pressed.
        typing.setChecked(!typing.isChecked());
        assertEquals(typing.isChecked(), PreferenceUtils.isTypingStatusEnabled());
        ((CheckBox) a.findViewById(R.id.chkSounds)).setChecked(false);
        assertFalse(PreferenceUtils.isSoundEnabled());
    }

    @Test
    public void anyOtherKeyLogsOut() {
        // None of these keys is a page in the table above, and each must log out.
        for (int key : new int[] { 5, 1, -1 }) {
            // The own jid is written again on every pass because the previous pass's logout
            // cleared it.
            PreferenceUtils.putString("registration_jid", "447700900123@localhost");
            SettingsControler a = open(key);
            assertTrue(a.isFinishing());
            assertNull(PreferenceUtils.getOwnJid());
            // The Registration intent is read from the application's queue of started activities.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Registration.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void feedbackReachesTheBackend() throws Exception {
        // The feedback button's intent selects the settings page itself, so no key is set here.
        SettingsControler a = Robolectric.buildActivity(SettingsControler.class, fromQuaderaChat(R.id.chatQuaderaFeedback)).setup().get();
        // nanoTime makes the text unique, so the file check below cannot match a line left by an
        // earlier run.
        String text = "Great app " + System.nanoTime();
        ((EditText) a.findViewById(R.id.edtFeedback)).setText(text);
        a.findViewById(R.id.btnFeedbackSend).performClick();
        String sent = a.getString(R.string.settings_feedback_sent);
        // Polls at most 200 times at 50 ms (about 10 s), idling the main looper each time so the
        // result posted back by the send can update the view; it stops as soon as the result text
        // equals the sent message.
        for (int n = 0; n < 200 && !sent.equals(text(a, R.id.txtFeedbackResult)); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop reports the last text seen if the loop ran out of tries.
        assertEquals(sent, text(a, R.id.txtFeedbackResult));
        // The backend keeps each feedback form as a line of feedback.jsonl in its data folder.
        assertTrue(Files.readString(Path.of("/tmp/quadera-servers/backend/feedback.jsonl")).contains(text));
    }
}
