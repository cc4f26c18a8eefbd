/*
 * Sends one form POST and maps the JSON reply when run. run blocks on the network, so it is meant
 * to run on a worker thread. Success and failure both come back through a main-looper Handler, so
 * listeners and event-bus subscribers are always called on the main thread.
 */
package com.quadera.android.ws;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * A form POST whose JSON reply is mapped onto responseClass. The reply or the error is delivered
 * on the main thread; with no error listener the VolleyError is posted (retained) on the event
 * bus. Network failures become NoConnectionError, TimeoutError or NetworkError (broken
 * connection); an HTTP error status (in its networkResponse) or an unreadable reply a plain
 * VolleyError. Every RequestType is sent the same way.
 */
public class ApiRequest<T> implements Runnable
{
    /**
     * One main-thread handler is shared by every request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String url;
    private final FormParams params;
    private final Class<T> responseClass;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    public ApiRequest(String url, FormParams params, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener, AppConstants.RequestType type)
    {
        this.url = url;
        this.params = params;
        this.responseClass = responseClass;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public void run()
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s. Going past either raises
            // SocketTimeoutException, which becomes TimeoutError.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            // The body is the UTF-8 bytes of the params' string form, sent as form content.
            out.write(params.toString().getBytes("UTF-8"));
            out.close();
            // Reading the status sends the request and waits for the reply headers.
            int status = conn.getResponseCode();
            // A status of 400 or above, for example 404, becomes a VolleyError whose
            // networkResponse carries 404 and no body. Anything below 400 is read as a reply.
            if (status >= 400)
                throw new VolleyError(new NetworkResponse(status, null, null, false));
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole reply is read in 4 KB chunks until end of stream before it is decoded.
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            conn.disconnect();
            // Any RuntimeException while mapping the reply reaches the last catch and becomes a
            // plain VolleyError.
            final T response = JsonUtils.fromJson(body.toString("UTF-8"), responseClass);
            MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onResponse(response);
                }
            });
        }
        catch (VolleyError e)
        {
            deliverError(e);
        }
        catch (ConnectException | UnknownHostException e)
        {
            // This catch and the next must stay above the IOException catch, since both exception
            // types are IOException subclasses and would otherwise become NetworkError.
            deliverError(new NoConnectionError(e));
        }
        catch (SocketTimeoutException e)
        {
            // The cause is not kept; only the error type tells the caller it timed out.
            deliverError(new TimeoutError());
        }
        catch (IOException e)
        {
            // Any other I/O failure, such as a connection dropped mid-reply, becomes NetworkError.
            deliverError(new NetworkError(e));
        }
        catch (RuntimeException e)
        {
            // The message is the exception's toString, and the exception is kept as the cause.
            deliverError(new VolleyError(String.valueOf(e), e));
        }
    }

    private void deliverError(final VolleyError error)
    {
        // Every failure is logged with its URL before delivery, whichever way it is then
        // delivered.
        AppLogger.debug("ApiRequest", url + " failed: " + error);
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The choice is made on the main thread at delivery time. Without an error
                // listener the error is posted sticky, so subscribers registering later still
                // receive it.
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
                else
                    App.getEventBus().postSticky(error);
            }
        });
    }
}
