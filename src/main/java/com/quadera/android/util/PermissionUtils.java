/*
 * Checks and requests runtime permissions. hasPermission treats everything as granted below API
 * 23. requestPermissions asks for the whole array as soon as one entry is missing. allGranted
 * reads the result array that the activity later receives in onRequestPermissionsResult.
 */
package com.quadera.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions (API 23 on; granted at install before that).
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below M the short-circuit skips checkSelfPermission, so that method is only reached on
        // versions that provide it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when all are granted already. Otherwise the missing ones are requested and the answer
     * arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                // The full array is requested, not just the first missing entry, so the result
                // callback covers every permission passed in, including those already granted.
                activity.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Activity activity, String[] permissions, Integer requestCode) {
        // Same behaviour and return value as requestPermissions; the boxed requestCode is unboxed
        // for that call.
        return requestPermissions(activity, permissions, requestCode);
    }

    /** True iff there is at least one result and every result is granted. */
    public static boolean allGranted(int[] grantResults) {
        // A null or empty result array counts as refused, so a caller never proceeds on an empty
        // answer.
        if (grantResults == null || grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
