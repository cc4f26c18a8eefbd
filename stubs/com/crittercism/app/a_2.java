package com.crittercism.app;

import android.content.Context;

/**
 * Plain stand-in for Crittercism crash reporting: records nothing.
 */
public final class a_2
{
    public static void a(Context context, String appKey)
    {
    }

    public static void a(Throwable exception)
    {
    }

    public static void a(String userName)
    {
    }
}
