/*
 * Ends the session: stops the XMPP service, clears the local user and restarts registration. Also
 * holds a shared Random and a debug logging helper.
 */
package com.quadera.android.util;

import android.content.Intent;

import com.quadera.android.App;
import com.quadera.android.activity.Registration;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.xmpp.XMPPService;

import java.util.Random;

/**
 * Logout and small shared helpers of the settings and list screens.
 */
public final class LogoutUtils {

    /** Shared random source (ad percentages). */
    public static final Random random = new Random();

    private LogoutUtils() {
    }

    /**
     * Stops the XMPP service, drops its retained status, removes the local user and opens
     * Registration as a new task.
     */
    public static void logout() {
        App app = App.getInstance();
        app.stopService(new Intent(app, XMPPService.class));
        // The retained connection status is dropped so that later subscribers do not receive the
        // old status.
        App.getEventBus().removeStickyEvent(ConnectionStatusEvent.class);
        AppVersionUtils.deleteUser();
        // NEW_TASK is required when starting from the application context. CLEAR_TASK removes the
        // existing back stack, so Back cannot return to the logged-in screens.
        app.startActivity(new Intent(app, Registration.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Logs an item id no handler knows. */
    public static void reportUnknownItem() {
        AppLogger.debug("LogoutUtils", "unknown item selected");
    }
}
