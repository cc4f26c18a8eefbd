package com.flurry.android;

import android.content.Context;

/**
 * Plain stand-in for Flurry ads: there are never any ads.
 */
public final class FlurryAds
{
    public static void initializeAds(Context context)
    {
    }
}
