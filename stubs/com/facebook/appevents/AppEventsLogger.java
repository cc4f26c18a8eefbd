package com.facebook.appevents;

import android.content.Context;

/**
 * Plain stand-in for Facebook's app-events logger: records nothing.
 */
public final class AppEventsLogger
{
    public static void activateApp(Context context)
    {
    }
}
