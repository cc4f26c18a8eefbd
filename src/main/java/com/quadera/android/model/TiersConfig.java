package com.quadera.android.model;

import java.io.Serializable;

/**
 * Prize tiers from the backend (saved by App in the file "TiersConfig"): the points needed for
 * each tier, lowest first.
 */
public class TiersConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public int[] tierPoints = new int[0];
}
