package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Plain stand-in for a sign-in failure the user can resolve through an activity.
 */
public class UserRecoverableAuthException extends GoogleAuthException
{
    /** The activity that resolves it. */
    public final Intent a;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        a = intent;
    }
}
