package com.fiksu.asotracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain stand-in for Fiksu's tracker: keeps no preferences (b stays null) and records nothing.
 */
public final class g
{
    private static final g INSTANCE = new g();

    public final f a = new f();
    public SharedPreferences b;

    public static g a()
    {
        return INSTANCE;
    }

    public void a(Context context)
    {
    }

    public void b(Context context)
    {
    }
}
