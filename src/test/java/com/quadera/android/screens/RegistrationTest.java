/*
 * Runs the Registration activity step by step against a backend reached over HTTP, then checks
 * what is stored and started. toSmsStep enters a fresh number, confirms the dialog and fetches the
 * SMS code from the backend. complete fills the remaining steps from that code. await polls a
 * condition while idling the main looper. startService binds the XMPPService that App queued;
 * AppStart reuses these helpers. The tests cover a right code ending in Home, a wrong code
 * returning to the number step, and back from the SMS step clearing the draft profile.
 */
package com.quadera.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.quadera.android.App;
import com.quadera.android.activity.Home;
import com.quadera.android.activity.Registration;
import com.quadera.android.activity.WelcomeStory;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.xmpp.XMPPService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Registration against the backend stand-in: number, SMS code, permission text, Facebook skip, details. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    Registration reg;
    /**
     * Each instance gets a new number: 7700 followed by 100000 plus (microseconds mod 900000). For
     * a nonnegative nanoTime that is six digits, from 100000 to 999999. For example, nanoTime
     * 5123456789000 gives 5123456789 µs, mod 900000 is 656789, and national is 7700756789.
     */
    final String national = "7700" + (100000 + (System.nanoTime() / 1000) % 900000);

    /**
     * Polls up to 200 times, 50 ms plus a looper idle each, about ten seconds. It then asserts the
     * condition once more, so a timeout fails the test.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int n = 0; n < 200 && !done.call(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Pending transactions of the platform fragment manager run first. The tag lookup itself uses
     * the support fragment manager.
     */
    boolean shown(String tag) {
        reg.getFragmentManager().executePendingTransactions();
        return reg.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    void type(int id, String text) {
        ((EditText) reg.findViewById(id)).setText(text);
    }

    /**
     * Presses the positive button of the newest dialog and returns it. This fails unless that
     * dialog is an AlertDialog.
     */
    static AlertDialog confirmDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** From the number to the SMS step; returns the code the backend sent. */
    String toSmsStep() throws Exception {
        reg = Robolectric.buildActivity(Registration.class).setup().get();
        // The number is typed with a leading national 0. The stored form, checked later, is +44
        // followed by national.
        type(R.id.edtPhoneNumber, "0" + national);
        reg.findViewById(R.id.btnPhoneNext).performClick();
        // Idling runs the click's posted work, so the confirmation dialog exists before
        // confirmDialog.
        shadowOf(Looper.getMainLooper()).idle();
        confirmDialog();
        await(() -> shown("registration_sms_verification"));
        // The code is read from the backend's test endpoint for 44 followed by national. The \A
        // delimiter reads the whole body in one token, and every non-digit is then removed.
        try (InputStream in = new URL("http://127.0.0.1:18080/test/code/44" + national).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("\\D", "");
        }
    }

    /** The host's part from App's start: its startService creates XMPPService; binds get its binder. */
    static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // This takes the service intent App queued at start. The call removes it from the queue,
        // so startService must run once and before anything else takes it.
        Intent intent = shadowOf(app).getNextStartedService();
        XMPPService service = Robolectric.buildService(XMPPService.class, intent).create().startCommand(0, 1).get();
        // From here on, bindService for XMPPService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(intent));
    }

    /** SMS code, the contacts text, Facebook skipped, the name and a picture; then Done. */
    void complete(String code) throws Exception {
        type(R.id.edtSmsCode, code);
        reg.findViewById(R.id.btnSmsVerify).performClick();
        assertTrue(shown("registration_info_text"));
        // READ_CONTACTS is granted before Continue on the contacts text step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        reg.findViewById(R.id.btnInfoContinue).performClick();
        assertTrue(shown("registration_fb_connect"));
        reg.findViewById(R.id.btnFbSkip).performClick();
        assertTrue(shown("registration_user_details"));
        type(R.id.edtName, "Ann");
        // The avatar tap starts a picker for a result. An 8×8 JPEG written to the cache directory
        // is returned as its data URI.
        reg.findViewById(R.id.imgAvatar).performClick();
        File picked = new File(reg.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        reg.findViewById(R.id.btnDetailsDone).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rightCodeRegistersAndOpensHome() throws Exception {
        startService();
        // a slow main thread after the password is stored: the login waits for it, so it does not
        // make the user's own contact before the registration saves it
        Contact[] early = new Contact[1];
        // When registration_phone_number changes, the listener holds that thread for up to 40 × 50
        // ms. During that time it checks whether the own contact already exists, and early
        // captures it if so.
        SharedPreferences.OnSharedPreferenceChangeListener slow = (prefs, key) -> {
            for (int n = 0; n < 40 && "registration_phone_number".equals(key) && early[0] == null; n++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                early[0] = App.getContact(PreferenceUtils.getOwnJid());
            }
        };
        RuntimeEnvironment.getApplication().getSharedPreferences("quadera_prefs", 0).registerOnSharedPreferenceChangeListener(slow);
        complete(toSmsStep());
        await(() -> reg.isFinishing());
        // A null here shows that no own contact existed while the listener was waiting.
        assertNull(early[0]);
        String jid = PreferenceUtils.getOwnJid();
        assertNotNull(jid);
        assertNotNull(PreferenceUtils.getString("registration_pass", null));
        assertEquals("+44" + national, PreferenceUtils.getString("registration_phone_number", null));
        assertEquals("gb", PreferenceUtils.getString("registration_prize_country", null));
        // The registration itself saves the own contact under the stored JID.
        assertNotNull(App.getContact(jid));
        assertTrue(new File(reg.getFilesDir(), "StaticValues").exists());
        // Started last, WelcomeStory opens on top of Home.
        assertEquals(WelcomeStory.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        Intent home = shadowOf(reg).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromRegistration", false));
        // The picked image ends up as a nonempty profile file in the files directory.
        assertTrue(new File(reg.getFilesDir(), "ImgQuaderaProfileFile.jpg").length() > 0);
        // The service started before anybody was registered logs in now; Home gets the cached binder.
        Robolectric.buildActivity(Home.class, home).setup();
        await(XMPPService::isConnected);
        assertEquals(4, App.getEventBus().getStickyEvent(ConnectionStatusEvent.class).status);
        // the login's own vCard updates the own contact that the registration saved
        await(() -> jid.equals(PreferenceUtils.getString("own_vcard_published", null)));
        // After the login's vCard, the own contact's name is the group_members_you string, not the
        // typed Ann.
        assertEquals(reg.getString(R.string.group_members_you), App.getContact(jid).getName());
    }

    @Test
    public void wrongCodeShowsMismatchAndGoesBackToTheNumber() throws Exception {
        String code = toSmsStep();
        // Appending a digit keeps the code numeric but makes it wrong.
        complete(code + "1");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(reg.getString(R.string.registration_sms_code_does_not_match),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        confirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown("registration_sms_verification"));
        assertFalse(shown("registration_user_details"));
        assertTrue(shown("registration_phone_number"));
        assertFalse(reg.isFinishing());
        // A mismatch stores no JID, so nothing counts as registered.
        assertNull(PreferenceUtils.getOwnJid());
    }

    @Test
    public void backFromSmsStepClearsTheDraftProfile() throws Exception {
        toSmsStep();
        PreferenceUtils.putString("registration_name", "Ann");
        PreferenceUtils.putString("registration_color", "#1e88e5");
        File picture = new File(reg.getFilesDir(), "ImgQuaderaProfileFile.jpg");
        assertTrue(picture.createNewFile());
        // The step itself is popped by the framework's back handling (Robolectric finishes instead).
        reg.onBackPressed();
        // Back from the SMS step removes the drafted name, the colour and the profile picture
        // file.
        assertNull(PreferenceUtils.getString("registration_name", null));
        assertNull(PreferenceUtils.getString("registration_color", null));
        assertFalse(picture.exists());
    }
}
