package com.facebook.a;

import android.content.Context;

/**
 * Plain stand-in for Facebook's app-events logger: records nothing.
 */
public final class a_2
{
    public static void a(Context context)
    {
    }
}
