/*
 * One object receives every stage of media downloads: per-item progress, result, error and cancel,
 * each as an event keyed by message id, plus the batch of ids to fetch automatically.
 */
package com.quadera.android.model;

import java.util.ArrayList;

/**
 * Listener of media downloads (registered with AvatarUtils.register).
 */
public interface MediaDownloadListener {

    void onMediaDownloadProgressListener(ChatItemDownloadProgressEvent event);

    /** The download finished; the event carries the file and the new extension and URI. */
    void onMediaDownloadResultListener(ChatItemDownloadProgressEvent event);

    /** The message ids whose media should be downloaded automatically. */
    void onMediaGatherToDownloadResultListener(ArrayList<String> messageIds);

    void onMediaDownloadErrorListener(ChatItemDownloadProgressEvent event);

    void onMediaDownloadCancelListener(ChatItemDownloadProgressEvent event);
}
