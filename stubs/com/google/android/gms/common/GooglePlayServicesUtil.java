package com.google.android.gms.common;

import android.content.Context;

/**
 * Plain stand-in for Play services' availability check: Play services are present.
 */
public final class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        // This is fixed at SUCCESS here; the library checks the installed Play services package.
        return ConnectionResult.SUCCESS;
    }

    /** The codes the user can fix by installing, updating or enabling Play services. */
    public static boolean isUserRecoverableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
