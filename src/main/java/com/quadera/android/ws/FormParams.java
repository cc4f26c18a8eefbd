/*
 * Builds a form body by appending UTF-8 encoded name=value pairs in the order they are added.
 */
package com.quadera.android.ws;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encoded form fields of a request body. A null value is sent empty.
 */
public class FormParams
{
    private final StringBuilder body = new StringBuilder();

    public void add(String name, String value) throws UnsupportedEncodingException
    {
        // The separator goes only between pairs. Example: add("a","1") then add("b",null) gives
        // "a=1&b=".
        if (body.length() > 0)
            body.append('&');
        body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
    }

    @Override
    public String toString()
    {
        return body.toString();
    }
}
