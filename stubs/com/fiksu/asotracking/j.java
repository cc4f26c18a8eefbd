package com.fiksu.asotracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain stand-in for Fiksu's client tracker: keeps no preferences (b stays null) and records nothing.
 */
public final class j
{
    private static final j INSTANCE = new j();

    public final i a = new i();
    public SharedPreferences b;
    public boolean c;

    public static j a()
    {
        return INSTANCE;
    }

    public void d(Context context)
    {
    }
}
