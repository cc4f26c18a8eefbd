/*
 * A single public status string; the fixed UID keeps the saved file readable across builds.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * State of the prize draw for the user as the backend reports it (saved by App in the file
 * "PrizeDrawStatus").
 */
public class PrizeDrawStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public String status;
}
