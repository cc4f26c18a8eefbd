package com.android.volley;

/**
 * Stand-in for Volley's timeout error: the server did not answer in time.
 */
public class t extends VolleyError
{
    public t(Throwable cause)
    {
        super(String.valueOf(cause), 0, cause);
    }
}
