/*
 * Single-method callback that receives the path of the file ready to send.
 */
package com.quadera.android.model;

/**
 * Told when a media item is ready for sending at the given local path.
 */
public interface MediaPreparedListener {

    void onMediaPrepared(String localPath);
}
