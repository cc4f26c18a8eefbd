/*
 * Gson-filled holder for the code field of the phone registration reply, read through getCode.
 */
package com.quadera.android.ws.response;

/**
 * Reply of /reg/phone/: the confirmation code the server sent by SMS.
 */
public class RegistrationPhoneResponse
{
    private String code;

    public String getCode()
    {
        return code;
    }
}
