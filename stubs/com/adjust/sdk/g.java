package com.adjust.sdk;

import android.content.Context;

/**
 * Plain stand-in for Adjust's configuration (app token, environment, log level).
 */
public class g
{
    public final String a;
    public final String b;
    public s e;
    public String j;
    public long k;

    public g(Context context, String appToken, String environment)
    {
        a = appToken;
        b = environment;
    }
}
