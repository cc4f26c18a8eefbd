package com.facebook;

/**
 * Plain stand-in for Facebook's access-token tracker: the token never changes, so onCurrentAccessTokenChanged is never called.
 */
public abstract class AccessTokenTracker
{
    /** Called when the current token changes. */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken);
}
