package com.quadera.android.media;

/**
 * Outcome of MediaPreparer.prepare: an empty error means the media file is ready for upload.
 */
public class MediaPrepareResult {

    /** Why the media could not be prepared; null or empty when it is ready. */
    public String error;
    /** The upload was cancelled while preparing. */
    public boolean cancelled;
    /** Share (0..1) of the overall progress that preparation took; the upload fills the rest. */
    public float progress;
}
