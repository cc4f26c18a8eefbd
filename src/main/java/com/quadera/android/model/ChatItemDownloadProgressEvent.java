/*
 * Immutable record of one download step for one message: every field is final and set by the
 * constructor, so all listeners read the same values. Progress events carry a percent, result
 * events the file with its new extension and content URI, and the two flags tell a finished
 * download from missing media.
 */
package com.quadera.android.model;

import java.io.File;

/**
 * Progress or outcome of the media download of one chat item, handed to MediaDownloadListener.
 */
public class ChatItemDownloadProgressEvent {

    private final String messageId;
    /**
     * Lets a listener decide what to do with the finished file.
     */
    private final MediaDownloadOperation mediaDownloadOperation;
    /**
     * Boxed, so it can be null where an event carries no progress value.
     */
    private final Integer progress;
    private final File file;
    private final String newFileExt;
    private final String newContentUri;
    private final boolean mediaDownloaded;
    private final boolean mediaMissing;

    /**
     * progress is in percent; file, newFileExt and newContentUri are set once the download is
     * done; mediaMissing means the server no longer has the media.
     */
    public ChatItemDownloadProgressEvent(String messageId, MediaDownloadOperation mediaDownloadOperation,
            Integer progress, File file, String newFileExt, String newContentUri, boolean mediaDownloaded,
            boolean mediaMissing) {
        this.messageId = messageId;
        this.mediaDownloadOperation = mediaDownloadOperation;
        this.progress = progress;
        this.file = file;
        this.newFileExt = newFileExt;
        this.newContentUri = newContentUri;
        this.mediaDownloaded = mediaDownloaded;
        this.mediaMissing = mediaMissing;
    }

    public String getMessageId() {
        return messageId;
    }

    public MediaDownloadOperation getMediaDownloadOperation() {
        return mediaDownloadOperation;
    }

    public Integer getProgress() {
        return progress;
    }

    public File getFile() {
        return file;
    }

    public String getNewFileExt() {
        return newFileExt;
    }

    public String getNewContentUri() {
        return newContentUri;
    }

    public boolean isMediaDownloaded() {
        return mediaDownloaded;
    }

    public boolean isMediaMissing() {
        return mediaMissing;
    }
}
