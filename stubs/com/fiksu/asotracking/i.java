package com.fiksu.asotracking;

import android.content.SharedPreferences;

/**
 * Plain stand-in for Fiksu's client settings.
 */
public class i
{
    public String a = "";
    public boolean b;
    public boolean c;
    public boolean d;

    /** Would save the settings; records nothing. */
    public void a(SharedPreferences preferences)
    {
    }
}
