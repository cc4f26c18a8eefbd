package com.crittercism.app;

/**
 * Plain stand-in for Crittercism's configuration.
 */
public class b_2
{
    public boolean f = true;

    public static void a()
    {
    }
}
