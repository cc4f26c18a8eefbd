package com.facebook;

import android.content.Context;

/**
 * Plain stand-in for the Facebook SDK initialiser: does nothing.
 */
public final class m
{
    public static void a(Context context)
    {
    }
}
