/*
 * One public mutable counter; the fixed UID keeps the saved file readable.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * The user's points (saved by App in the file "Points").
 */
public class Points implements Serializable {

    private static final long serialVersionUID = 1L;

    public int points;
}
