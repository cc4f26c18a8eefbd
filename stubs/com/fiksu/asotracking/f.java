package com.fiksu.asotracking;

/**
 * Plain stand-in for Fiksu's tracker settings.
 */
public class f
{
    public boolean a;
    public boolean b;
    public long c;
}
