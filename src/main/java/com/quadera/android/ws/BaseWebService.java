/*
 * Stores the API and media base URLs in static fields, so the most recently constructed subclass
 * sets them for every client. Queued requests share one pool of two background threads.
 */
package com.quadera.android.ws;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the backend clients: the API and media base URLs and the request queue, whose requests
 * run on background threads and answer on the main thread.
 */
public abstract class BaseWebService
{
    /**
     * This field is static and each constructor overwrites it. Until a subclass has been built it
     * is null, and string concatenation then makes getApiUrl return "null" + path.
     */
    private static String apiUrl;
    private static String mediaUrl;
    /**
     * At most two requests run at once. Later ones wait in the pool's queue in submission order.
     */
    private static final ExecutorService requestQueue = Executors.newFixedThreadPool(2);

    protected BaseWebService(Context context, String apiUrl, String mediaUrl)
    {
        BaseWebService.apiUrl = apiUrl;
        BaseWebService.mediaUrl = mediaUrl;
    }

    /** API base URL + path. */
    public static String getApiUrl(String path)
    {
        return apiUrl + path;
    }

    /** Media base URL + path; String.format placeholders in path are kept. */
    public static String getMediaUrl(String path)
    {
        return mediaUrl + path;
    }

    public void addToRequestQueue(ApiRequest<?> request)
    {
        requestQueue.execute(request);
    }
}
