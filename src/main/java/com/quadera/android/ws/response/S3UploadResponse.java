/*
 * Holds the fileid JSON field, which getFileId returns unchanged, or null if it is absent.
 */
package com.quadera.android.ws.response;

/**
 * Reply of the media upload: the stored file's id.
 */
public class S3UploadResponse
{
    private String fileid;

    public String getFileId()
    {
        return fileid;
    }
}
