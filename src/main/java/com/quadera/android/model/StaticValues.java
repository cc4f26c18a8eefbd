/*
 * Stores five multipliers as raw strings through setters; only the friends-join value has a
 * getter, which converts it to an int.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * Point multipliers the backend sends at registration, kept as the strings it gave (saved by App
 * in the file "StaticValues" and posted on the event bus).
 */
public class StaticValues implements Serializable {

    /**
     * Fixed so the saved file still deserializes.
     */
    private static final long serialVersionUID = 1L;

    private String friendsJoinMultiplier;
    private String appInstalledMultiplayer;
    private String friendsWonMultiplier;
    private String daysInUsageMultiplier;
    private String secondsPerPoint;

    public void setFriendsJoinMultiplier(String friendsJoinMultiplier) {
        this.friendsJoinMultiplier = friendsJoinMultiplier;
    }

    /**
     * Tickets earned per invited friend who joins; 0 when unset or not a number.
     */
    public int getFriendsJoinMultiplierInt() {
        try {
            // trim() throws on null and parseInt on text like "2.5"; both are RuntimeExceptions
            // caught below, so " 3 " gives 3 while null or "2.5" give 0.
            return Integer.parseInt(friendsJoinMultiplier.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void setAppInstalledMultiplayer(String appInstalledMultiplayer) {
        this.appInstalledMultiplayer = appInstalledMultiplayer;
    }

    public void setFriendsWonMultiplier(String friendsWonMultiplier) {
        this.friendsWonMultiplier = friendsWonMultiplier;
    }

    public void setDaysInUsageMultiplier(String daysInUsageMultiplier) {
        this.daysInUsageMultiplier = daysInUsageMultiplier;
    }

    public void setSecondsPerPoint(String secondsPerPoint) {
        this.secondsPerPoint = secondsPerPoint;
    }
}
