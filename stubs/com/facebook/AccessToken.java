package com.facebook;

/**
 * Plain stand-in for Facebook's access token: nobody is ever logged in, so no token exists.
 */
public final class AccessToken
{
    private final String userId;
    private final String token;

    private AccessToken(String userId, String token)
    {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getToken()
    {
        return token;
    }

    /** Whether the token is expired. */
    public boolean isExpired()
    {
        // This is always true here; Facebook's token compares its expiry date with now.
        return true;
    }

    /** The current token: always none. */
    public static AccessToken getCurrentAccessToken()
    {
        return null;
    }
}
