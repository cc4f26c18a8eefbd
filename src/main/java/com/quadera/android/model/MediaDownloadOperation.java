/*
 * Each download event carries one of these values, so the listener knows the action to take.
 */
package com.quadera.android.model;

/**
 * What to do when a media download finishes: play the audio, open the video, show the image, or
 * nothing (ALL, automatic downloads).
 */
public enum MediaDownloadOperation {
    DOWNLOAD_START_AUDIO, DOWNLOAD_START_VIDEO, DOWNLOAD_START_IMAGE, DOWNLOAD_START_ALL
}
