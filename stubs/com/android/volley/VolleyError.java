package com.android.volley;

/**
 * Stand-in for Volley's VolleyError: a failed request (an HTTP error status, or the reply could
 * not be read); the network-level failures are its subclasses i, k and t.
 */
public class VolleyError extends Exception
{
    /** HTTP status code of the reply, 0 when none came. */
    public final int a;

    public VolleyError(String message, int statusCode, Throwable cause)
    {
        super(message, cause);
        a = statusCode;
    }
}
