package com.adjust.sdk;

/**
 * Plain stand-in for Adjust's SDK instance; c is set once the SDK is started.
 */
public class j
{
    public String a;
    public long b;
    public a_2 c;
}
