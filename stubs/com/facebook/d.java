package com.facebook;

/**
 * Plain stand-in for Facebook's access-token tracker: the token never changes, so a() is never called.
 */
public abstract class d
{
    /** Called when the current token changes. */
    protected abstract void a(AccessToken oldToken, AccessToken newToken);
}
