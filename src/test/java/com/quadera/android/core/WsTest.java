/*
 * Sends a phone registration with an empty number and no error listener through App's web client.
 * The failure is expected as a sticky VolleyError on the event bus with status 400, and the
 * success callback must never run.
 */
package com.quadera.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.quadera.android.App;
import com.quadera.android.ws.response.RegistrationPhoneResponse;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiClient against the backend stand-in (servers running): a failed request without an error
 * listener reaches the event bus as a VolleyError.
 */
@RunWith(RobolectricTestRunner.class)
public class WsTest {

    /**
     * Stays null unless the success listener fires.
     */
    private volatile RegistrationPhoneResponse response;

    /**
     * Polls every 50 ms, up to about ten seconds, idling the main looper so queued responses get
     * delivered. It asserts nothing itself; on timeout the null error makes the status check fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void failedRequestWithoutErrorListenerIsPostedOnTheBus() throws Exception {
        App.getWsClient().registerPhone("", null, r -> response = r);
        await(() -> App.getEventBus().getStickyEvent(VolleyError.class) != null);
        VolleyError error = App.getEventBus().getStickyEvent(VolleyError.class);
        // Removed so the sticky error does not reach later tests that use the same bus.
        App.getEventBus().removeStickyEvent(error);
        assertEquals(400, error.networkResponse.statusCode);
        assertNull(response);
    }
}
