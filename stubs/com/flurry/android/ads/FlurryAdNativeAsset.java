package com.flurry.android.ads;

import android.view.View;

/**
 * Plain stand-in for a native ad's asset (none exists, as no ad ever arrives).
 */
public final class FlurryAdNativeAsset
{
    private FlurryAdNativeAsset()
    {
    }

    public void loadAssetIntoView(View view)
    {
    }
}
