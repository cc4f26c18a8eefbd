package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Plain stand-in for a sign-in failure the user can resolve through an activity.
 */
public class UserRecoverableAuthException extends GoogleAuthException
{
    /** The activity that resolves it. */
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        this.intent = intent;
    }

    /** A copy of the activity's intent, or null when there is none. */
    public Intent getIntent()
    {
        return intent == null ? null : new Intent(intent);
    }
}
