package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's logger: records nothing.
 */
public class i
{
    private static final i LOGGER = new i();

    public static i a()
    {
        return LOGGER;
    }

    public void e(String message)
    {
    }
}
