/*
 * Immutable value: the three fields are final and set only by the constructor, and being
 * Serializable lets it travel as an Intent extra.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * What registration hands to Home (extra "register_complete_key"): the points multiplier of the
 * registration, the time left given by the backend and whether this is the first installation.
 */
public class RegisterComplete implements Serializable {

    /**
     * Fixed so the serialized extra reads back into this class.
     */
    private static final long serialVersionUID = 1L;

    private final int registerMultiplier;
    private final int timeLeft;
    private final boolean firstInstall;

    public RegisterComplete(int registerMultiplier, int timeLeft, boolean firstInstall) {
        this.registerMultiplier = registerMultiplier;
        this.timeLeft = timeLeft;
        this.firstInstall = firstInstall;
    }
}
