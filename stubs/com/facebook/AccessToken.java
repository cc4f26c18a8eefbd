package com.facebook;

/**
 * Plain stand-in for Facebook's access token: nobody is ever logged in, so no token exists.
 */
public final class AccessToken
{
    /** User id. */
    public final String h;
    /** Token string. */
    public final String d;

    private AccessToken(String userId, String token)
    {
        h = userId;
        d = token;
    }

    /** Whether the token is expired. */
    public boolean c()
    {
        return true;
    }

    /** The current token: always none. */
    public static AccessToken b()
    {
        return null;
    }
}
