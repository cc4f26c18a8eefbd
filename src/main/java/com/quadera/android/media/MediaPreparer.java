/*
 * Resolves an outgoing item's media to one readable file and reports preparation as the first part
 * of upload progress. An existing local file is used in place; otherwise the content URI is copied
 * into the cache, and either way the file URI is written back to the item. Exceptions are caught
 * and returned as result.error.
 */
package com.quadera.android.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quadera.android.dao.ChatItem;
import com.quadera.android.task.BackgroundTask;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.ws.response.S3UploadResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Makes the media of an outgoing item ready for upload: a local file, its local path or else a
 * cache copy of its content URI, whose file URI goes into chatItem.fileUri.
 */
public final class MediaPreparer {

    /**
     * Preparation's share of progress: Math.round(100 * 0.1f) reports 10 percent.
     */
    private static final float SHARE = 0.1f;

    private MediaPreparer() {
    }

    public static MediaPrepareResult prepare(Context context, ChatItem chatItem,
            BackgroundTask.TaskCallback<S3UploadResponse> callback) {
        MediaPrepareResult result = new MediaPrepareResult();
        result.progress = SHARE;
        try {
            File file = TextUtils.isEmpty(chatItem.localPath) ? null : new File(chatItem.localPath);
            // An empty path, or one that is not a regular file, falls back to the content URI.
            if (file == null || !file.isFile()) {
                if (TextUtils.isEmpty(chatItem.contentUri)) {
                    result.error = "No media to send";
                    return result;
                }
                // Named by message id and copied with REPLACE_EXISTING, so a retry overwrites the
                // same copy.
                file = new File(context.getCacheDir(), "upload_" + chatItem.messageId);
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(chatItem.contentUri));
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                in.close();
            }
            chatItem.fileUri = Uri.fromFile(file).toString();
            result.cancelled = !AvatarImageUtils.isUploadWanted(chatItem.uploadId, false);
            callback.onProgress(Math.round(100 * SHARE));
        } catch (Exception e) {
            result.error = String.valueOf(e);
        }
        return result;
    }
}
