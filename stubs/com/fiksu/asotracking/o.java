package com.fiksu.asotracking;

import android.content.Context;

/**
 * Plain stand-in for a Fiksu event source: records nothing.
 */
public class o
{
    public o(Context context)
    {
    }
}
