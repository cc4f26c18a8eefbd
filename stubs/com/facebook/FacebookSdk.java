package com.facebook;

import android.content.Context;

/**
 * Plain stand-in for the Facebook SDK initialiser: does nothing.
 */
public final class FacebookSdk
{
    public static void sdkInitialize(Context context)
    {
    }
}
