/*
 * Gson fills these fields from the confirm reply, with two JSON keys renamed by @SerializedName.
 * The getters only read the fields back, and nothing here writes them.
 */
package com.quadera.android.ws.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Reply of /reg/confirm/: the XMPP account (jid, pass, domain), the install count and the point
 * multipliers keyed by name.
 */
public class RegistrationCodeConfirmResponse
{
    private String jid;
    private String pass;
    private String domain;
    /**
     * The int fields stay 0 when their key is absent from the reply.
     */
    @SerializedName("first_installation")
    private int firstInstallation;
    /**
     * Initialised to an empty map, so getPoints returns an empty map rather than null when the
     * reply has no points key.
     */
    private HashMap<String, Integer> points = new HashMap<>();
    private int timeleft;
    @SerializedName("friends_number_to_win")
    private int friendsNumberToWin;

    public String getJid()
    {
        return jid;
    }

    public String getPass()
    {
        return pass;
    }

    public String getDomain()
    {
        return domain;
    }

    public int getFirstInstallation()
    {
        return firstInstallation;
    }

    public HashMap<String, Integer> getPoints()
    {
        return points;
    }

    public int getTimeleft()
    {
        return timeleft;
    }

    public int getFriendsNumberToWin()
    {
        return friendsNumberToWin;
    }
}
