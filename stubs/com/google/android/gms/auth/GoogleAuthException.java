package com.google.android.gms.auth;

/**
 * Plain stand-in for Google sign-in's failure.
 */
public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
