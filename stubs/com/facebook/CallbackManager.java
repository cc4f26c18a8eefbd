package com.facebook;

/**
 * Plain stand-in for Facebook's callback manager (type only).
 */
public interface CallbackManager
{
}
