/*
 * Reads the app's own PackageInfo for its version name and code, computes hex digests, and clears
 * local user state; deleteUser chains clearVersion and the contact-file removal.
 */
package com.quadera.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.quadera.android.App;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

/**
 * App version data, digests and the removal of the local user.
 */
public final class AppVersionUtils {

    private AppVersionUtils() {
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package becomes an unchecked IllegalStateException, so callers need no
            // catch.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /** The running app's version name. */
    public static String getAppVersion() {
        return getVersionName(App.getInstance());
    }

    /** Lower-case hex digest of the UTF-8 input with the named algorithm ("MD5", "SHA-256"). */
    public static String hash(String algorithm, String input) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two hex digits, e.g. byte -1 gives "ff"
            // and byte 10 gives "0a"; MD5 yields 32 characters, SHA-256 yields 64.
            for (byte b : MessageDigest.getInstance(algorithm).digest(input.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Clears every stored preference, the stored version included, so the next start upgrades afresh. */
    public static void clearVersion() {
        PreferenceUtils.clear();
    }

    /** Removes the local user: preferences and contact files. */
    public static void deleteUser() {
        // Preferences are cleared before the contact files are removed.
        clearVersion();
        App.deleteContactFiles();
    }

    public static CharSequence formatDate(Context context, Calendar calendar) {
        // Formats the instant with both date and time, following the device's locale and its
        // 12/24-hour setting.
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
