/*
 * Forgets the Facebook session by writing null for the token, id and last sync date through
 * PreferenceUtils.putString, which removes each key so later reads get their defaults.
 */
package com.quadera.android.util;

/**
 * The Facebook session as the app keeps it: the stored token data and the last sync date.
 */
public final class SessionUtils {

    private SessionUtils() {
    }

    /** Forgets the stored Facebook session (revoked login, fresh registration). */
    public static void clearSession() {
        PreferenceUtils.putString("facebook_token", null);
        PreferenceUtils.putString("facebook_id", null);
        PreferenceUtils.putString("last_facebook_sync_date", null);
    }
}
