package com.flurry.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Plain stand-in for a Flurry native ad: a fetch never brings an ad, so it is never ready and has
 * no assets.
 */
public final class FlurryAdNative
{
    public FlurryAdNative(Context context, String adSpaceName)
    {
    }

    public void setListener(FlurryAdNativeListener listener)
    {
    }

    public void fetchAd()
    {
    }

    public boolean isReady()
    {
        return false;
    }

    public boolean isExpired()
    {
        return false;
    }

    public void setTrackingView(View view)
    {
    }

    public FlurryAdNativeAsset getAsset(String name)
    {
        return null;
    }

    public void destroy()
    {
    }
}
