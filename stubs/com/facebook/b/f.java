package com.facebook.b;

/**
 * Plain stand-in for Facebook's callback manager implementation: no login ever calls back.
 */
public class f implements com.facebook.e
{
}
