package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's public API: records nothing.
 */
public final class Adjust
{
    public static void trackEvent(AdjustEvent event)
    {
    }
}
