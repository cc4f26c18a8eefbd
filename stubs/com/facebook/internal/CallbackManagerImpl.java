package com.facebook.internal;

/**
 * Plain stand-in for Facebook's callback manager implementation: no login ever calls back.
 */
public class CallbackManagerImpl implements com.facebook.CallbackManager
{
}
