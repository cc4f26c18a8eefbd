package com.fiksu.asotracking;

import android.content.Context;

/**
 * Plain stand-in for Fiksu's launch-event sender: records nothing.
 */
public class m
{
    public m(Context context, o source)
    {
    }
}
