/*
 * Single-method callback that hands over the exception which stopped preparation.
 */
package com.quadera.android.model;

/**
 * Told when preparing a media item for sending failed.
 */
public interface MediaFailedListener {

    void onMediaFailed(Exception e);
}
