package com.quadera.android.model;

import java.io.Serializable;

/**
 * State of the prize draw for the user (saved by App in the file "PrizeDrawStatus"): the status
 * the backend reports, the next draw time in ms and whether the user won the last draw.
 */
public class PrizeDrawStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public String status;
    public long nextDrawTime;
    public boolean won;
}
