/*
 * Checked exception with no added state, so callers must catch or declare it.
 */
package com.quadera.android.exceptions;

/**
 * Thrown when the user cancelled the operation (e.g. a media upload) while it ran.
 */
public class CancelledException extends Exception {

    private static final long serialVersionUID = 1L;
}
