package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's activity handler: records nothing.
 */
public class a_2
{
    private a_2()
    {
    }

    public static a_2 a(g config)
    {
        return new a_2();
    }
}
