package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Plain stand-in for a Flurry native ad: every fetch ends in a FETCH error (no ad to fill), so it
 * is never ready and has no assets.
 */
public final class FlurryAdNative
{
    private FlurryAdNativeListener listener;

    public FlurryAdNative(Context context, String adSpaceName)
    {
    }

    public void setListener(FlurryAdNativeListener listener)
    {
        this.listener = listener;
    }

    public void fetchAd()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, 0);
            }
        });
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
        listener = null;
    }
}
