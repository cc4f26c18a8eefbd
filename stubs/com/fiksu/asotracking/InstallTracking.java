package com.fiksu.asotracking;

import android.content.Context;

/**
 * Plain stand-in for Fiksu's install tracking: records nothing.
 */
public final class InstallTracking
{
    public static void a(Context context)
    {
    }
}
