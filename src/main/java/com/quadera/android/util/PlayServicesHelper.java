/*
 * Only logs, at debug level, the availability code that Play services reports for the given
 * context; calling init again just logs once more.
 */
package com.quadera.android.util;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Play services set-up for Home, called only after Home's own check returned SUCCESS. Push
 * tokens need a Google account, which this host has none of, so it only records the state.
 */
public final class PlayServicesHelper {

    public static void init(Context context) {
        AppLogger.debug("PlayServicesHelper", "init result=" + GooglePlayServicesUtil.isGooglePlayServicesAvailable(context));
    }
}
