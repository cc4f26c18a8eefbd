/*
 * Checks that App's start-up work reloads contacts, points, static values and lookup keys saved to
 * their files, and posts them on the event bus. Subscriber records each posted event. The test
 * treats StaticValues as the last of the three, so its handler opens the latch. The start runs on
 * a background thread whose final step registers an address-book observer, so awaitStartThread
 * counts those observers to tell how many starts have finished.
 */
package com.quadera.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;

import com.quadera.android.App;
import com.quadera.android.model.Contact;
import com.quadera.android.model.Points;
import com.quadera.android.model.StaticValues;
import com.quadera.android.model.result.LookupKeysToJids;
import com.quadera.android.util.PreferenceUtils;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * App's start reads the stored contacts, lookup data, points and static values from its
 * files and posts them on the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Handlers run on App's start thread. */
    public static class Subscriber {
        /**
         * Opened by the StaticValues handler. The fields are volatile because the start thread
         * writes them and the test thread reads them.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Points points;
        volatile LookupKeysToJids lookup;
        volatile StaticValues values;

        public void onEvent(Points event) {
            points = event;
        }

        public void onEvent(LookupKeysToJids event) {
            lookup = event;
        }

        public void onEvent(StaticValues event) {
            values = event;
            done.countDown();
        }
    }

    /** Waits until the start thread's last step: the address-book observer is registered. */
    static void awaitStartThread(int runs) throws InterruptedException {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Polls every 50 ms, up to 200 times (about ten seconds), until at least runs observers
        // exist; each finished start adds one.
        for (int i = 0; i < 200 && resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size() < runs; i++)
            Thread.sleep(50);
        // Requires exactly runs observers, so a start that registered twice would also fail.
        assertEquals(runs, resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    @Test
    public void startLoadsStoredDataAndPostsIt() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Waits out the start that ran when Robolectric created the application, so its work is
        // done before this test saves data.
        awaitStartThread(1);

        Contact saved = new Contact("alice@localhost", "Alice");
        saved.setActive(true);
        App.saveContact(saved, false);
        Points points = new Points();
        points.points = 120;
        App.savePoints(points);
        StaticValues values = new StaticValues();
        values.setFriendsJoinMultiplier("7");
        App.saveStaticValues(values);
        HashMap<String, String> lookup = new HashMap<>();
        lookup.put("key1", "alice@localhost");
        App.saveLookupKeysToJids(lookup);

        Subscriber subscriber = new Subscriber();
        // Registered before the second start, so none of its posts are missed.
        App.getEventBus().register(subscriber);
        try {
            // the first start put the app on the bus; this second start registers it again
            App.getEventBus().unregister(app);
            // Runs start-up again by hand; its thread reads back the files saved above.
            app.onCreate();
            assertTrue(subscriber.done.await(10, TimeUnit.SECONDS));
            // Two observers now, one per start, which shows the second start reached its last step
            // before the loaded contact is checked.
            awaitStartThread(2);
        } finally {
            App.getEventBus().unregister(subscriber);
        }

        assertEquals(120, subscriber.points.points);
        assertEquals(7, subscriber.values.getFriendsJoinMultiplierInt());
        assertEquals("alice@localhost", subscriber.lookup.lookupKeysToJids.get("key1"));
        Contact loaded = App.getContacts().get("alice@localhost");
        assertNotSame("read back from its file", saved, loaded);
        assertEquals("Alice", loaded.getName());
        assertTrue(loaded.isActive());
        // The start also stores the app's version name in preferences; in this test setup that is
        // "1.0".
        assertEquals("1.0", PreferenceUtils.getString("last_app_version_name", null));
    }
}
