package com.flurry.android.ads;

/**
 * Plain stand-in for Flurry's ad error kinds.
 */
public enum FlurryAdErrorType
{
    FETCH, RENDER, CLICK
}
