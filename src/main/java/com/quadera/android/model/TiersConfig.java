/*
 * Serializable class without fields; the fixed UID keeps the saved file readable.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * Prize tiers from the backend (saved by App in the file "TiersConfig").
 */
public class TiersConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
