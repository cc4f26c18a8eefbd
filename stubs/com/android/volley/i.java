package com.android.volley;

/**
 * Stand-in for Volley's network error: the connection broke while sending or reading.
 */
public class i extends VolleyError
{
    public i(Throwable cause)
    {
        super(String.valueOf(cause), 0, cause);
    }
}
