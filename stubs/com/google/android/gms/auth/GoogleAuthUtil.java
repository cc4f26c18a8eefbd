package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Plain stand-in for Google sign-in: there is no Google account here, so no token is ever issued.
 */
public final class GoogleAuthUtil
{
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
    {
        // This always throws here; Play services would return a token for a usable account.
        throw new GoogleAuthException("No Google account " + accountName);
    }
}
