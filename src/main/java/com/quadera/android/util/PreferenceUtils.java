/*
 * Reads and writes typed values in one private SharedPreferences file, looked up on every call,
 * and derives account values from them: the own JID, its local part and the service account JID
 * built from the stored domain. Single-value writes use apply, which returns before the disk
 * write, while clear uses commit.
 */
package com.quadera.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadera.android.App;

/**
 * Static key/value store over the app's private SharedPreferences. A null String value removes
 * the key.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    private static SharedPreferences prefs() {
        // Fetched by name each time rather than cached in a field; the platform hands back the
        // same instance for the same name.
        return App.getInstance().getSharedPreferences("quadera_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        // Removing the key instead of storing null makes a later getString return the caller's
        // default again.
        if (value == null)
            prefs().edit().remove(key).apply();
        else
            prefs().edit().putString(key, value).apply();
    }

    /** Removes every stored value (logout, deleted or re-enabled account). */
    public static void clear() {
        // commit writes synchronously, so the emptied state is on disk when this returns, unlike
        // the apply used by the other writers.
        prefs().edit().clear().commit();
    }

    /** The user's own JID as the registration stored it, or null before registration. */
    public static String getOwnJid() {
        return getString("registration_jid", null);
    }

    /** The account id sent with feedback: the local part of the own JID, or "" when unregistered. */
    public static String getAccountId() {
        String jid = getOwnJid();
        // For "user@host" this gives "user"; a JID without "@" comes back whole.
        return jid == null ? "" : jid.split("@")[0];
    }

    /** JID of the service account ("Quadera") on the user's XMPP domain; never null. */
    public static String getQuaderaJid() {
        // A stored quadera_jid always wins. Otherwise the domain is used: with xmpp_domain "d" the
        // result is "quadera@d", and with neither key stored it is "quadera@localhost".
        return getString("quadera_jid", "quadera@" + getString("xmpp_domain", "localhost"));
    }

    /** Id of the official chat; the service account's JID. */
    public static String getOfficialChatId() {
        return getQuaderaJid();
    }

    /** User setting; defaults to the build's typing_status_enabled value. */
    public static boolean isTypingStatusEnabled() {
        return getBoolean("typing_status_enabled", App.isTypingStatusEnabled());
    }

    public static boolean isSoundEnabled() {
        return getBoolean("sound_enabled", true);
    }
}
