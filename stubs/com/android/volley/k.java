package com.android.volley;

/**
 * Stand-in for Volley's no-connection error: the server could not be reached at all.
 */
public class k extends i
{
    public k(Throwable cause)
    {
        super(cause);
    }
}
