package com.flurry.android;

import android.content.Context;

/**
 * Plain stand-in for the Flurry analytics agent: records nothing.
 */
public final class FlurryAgent
{
    public static void init(Context context, String apiKey)
    {
    }

    public static void setUserId(String userId)
    {
    }
}
