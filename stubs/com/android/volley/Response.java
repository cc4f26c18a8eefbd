package com.android.volley;

/**
 * Stand-in for Volley's Response: only the listener types the app's requests answer through.
 */
public class Response<T>
{
    /** Receives a parsed reply. */
    public interface Listener<T>
    {
        void onResponse(T response);
    }

    /** Receives a failed request's error. */
    public interface ErrorListener
    {
        void onErrorResponse(VolleyError error);
    }
}
