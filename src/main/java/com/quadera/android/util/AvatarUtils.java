/*
 * startDownload claims the message id in the shared download set and queues download on
 * mediaExecutor. download streams the media into a ".part" file, renames it over the item's media
 * file and saves the item. It then reports through notify, which frees the id and posts to every
 * listener on the main looper. The listener list is copy-on-write, so a listener may unregister
 * during a callback. Avatar pictures live as files named after the JID and are exposed as file
 * URIs through getImageLink.
 */
package com.quadera.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadera.android.App;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.model.ChatItemDownloadProgressEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.MediaDownloadListener;
import com.quadera.android.model.MediaDownloadOperation;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.ws.BaseWebService;
import com.quadera.android.xmpp.XMPPService;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Media downloads from the media server ({media}/media/download/{appKey}/{fileid}) reported to the
 * registered MediaDownloadListeners on the UI thread, media files, avatar pictures from vCards
 * (files "avatars/{jid}.jpg") and the prize-draw reaction.
 */
public final class AvatarUtils {

    private static final List<MediaDownloadListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private AvatarUtils() {
    }

    public static void register(MediaDownloadListener listener) {
        listeners.add(listener);
    }

    public static void unregister(MediaDownloadListener listener) {
        listeners.remove(listener);
    }

    static File mediaDir() {
        File dir = new File(App.getInstance().getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    /** A new empty file name.ext in the app's media folder. */
    public static File createMediaFile(String name, String ext) throws IOException {
        File f = new File(mediaDir(), name + (TextUtils.isEmpty(ext) ? "" : "." + ext));
        // An existing file is returned as it is, content included; IOException comes only when the
        // file cannot be created.
        if (!f.exists() && !f.createNewFile()) {
            throw new IOException("cannot create " + f);
        }
        return f;
    }

    /** Downloads the media of the item into its media file (userStarted makes no difference). */
    public static void startDownload(String jid, final String messageId, final MediaDownloadOperation op,
            boolean userStarted) {
        // add returns false for an id that is already downloading, so a second request starts
        // nothing.
        if (AvatarImageUtils.downloads.add(messageId)) {
            AvatarImageUtils.mediaExecutor.execute(() -> download(messageId, op));
        }
    }

    /** Reports progress, then the result, an error (mediaMissing on 404) or the cancel. */
    static void download(String messageId, MediaDownloadOperation op) {
        ChatItem item = AvatarImageUtils.getChatItemByMessageId(messageId);
        int kind = 3;
        // No stored item or no media id means missing, and no connection is made.
        boolean missing = item == null || TextUtils.isEmpty(item.mediaId);
        try {
            String appKey = PreferenceUtils.getString("app_key", "");
            // URL: the media base, then /media/download/, then the stored app_key (or else
            // XMPPService.getAppKey()), then the URL-encoded media id.
            HttpURLConnection conn = missing ? null : (HttpURLConnection) new URL(BaseWebService.getMediaUrl(
                    "/media/download/") + (TextUtils.isEmpty(appKey) ? XMPPService.getAppKey() : appKey) + "/"
                    + URLEncoder.encode(item.mediaId, "UTF-8")).openConnection();
            // A 404 ends as an error event with mediaMissing true.
            missing = missing || conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND;
            if (!missing) {
                File file = AvatarImageUtils.getMediaFile(item);
                // Bytes go to a .part file, so the media path receives the file only once it is
                // complete.
                File part = new File(file.getPath() + ".part");
                long length = conn.getContentLengthLong();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                // read is taken before the check: a cancel leaves read holding the last byte
                // count, while a finished stream leaves -1.
                while ((read = in.read(buffer)) != -1 && AvatarImageUtils.isDownloading(messageId, false)) {
                    out.write(buffer, 0, read);
                    total += read;
                    // Percent of the content length, e.g. 50000 of 200000 bytes gives 25; with an
                    // unknown length (-1), max picks total, so the result is 100.
                    notify(0, new ChatItemDownloadProgressEvent(messageId, op, (int) (total * 100 / Math.max(length,
                            total)), null, null, null, false, false));
                }
                out.close();
                in.close();
                // -1 means finished: a successful rename gives result (1) and a failed one error
                // (3); anything else was a cancel (4).
                kind = read != -1 ? 4 : part.renameTo(file) ? 1 : 3;
                if (kind == 1) {
                    item.mediaDownloaded = true;
                    item.contentUri = Uri.fromFile(file).toString();
                    AvatarImageUtils.saveChatItem(item);
                    notify(1, new ChatItemDownloadProgressEvent(messageId, op, 100, file, item.fileExt,
                            item.contentUri, true, false));
                    return;
                }
                // A cancel or a failed rename drops the partial file.
                part.delete();
            }
        } catch (Exception e) {
            AppLogger.debug("AvatarUtils", "download " + messageId + ": " + e);
        }
        // An exception keeps kind 3, so it ends as an error with the missing flag as it stood.
        notify(kind, new ChatItemDownloadProgressEvent(messageId, op, -1, null, null, null, false, missing));
    }

    /** kind: 0 progress, 1 result, 3 error, 4 cancel; all but progress end the download. */
    private static void notify(final int kind, final ChatItemDownloadProgressEvent event) {
        if (kind != 0) {
            // The id is freed before the post, so a new startDownload can begin while listeners
            // are still being told.
            AvatarImageUtils.downloads.remove(event.getMessageId());
        }
        ui.post(() -> {
            for (MediaDownloadListener l : listeners) {
                if (kind == 0) {
                    l.onMediaDownloadProgressListener(event);
                } else if (kind == 1) {
                    l.onMediaDownloadResultListener(event);
                } else if (kind == 3) {
                    l.onMediaDownloadErrorListener(event);
                } else {
                    l.onMediaDownloadCancelListener(event);
                }
            }
        });
    }

    public static void cancelDownload(String jid, String messageId) {
        // Removing the id makes a running download stop after its current chunk and report a
        // cancel.
        AvatarImageUtils.downloads.remove(messageId);
    }

    /** Stops every running download. */
    public static void stopAll() {
        AvatarImageUtils.downloads.clear();
    }

    /**
     * The JID is used as it is in the file name.
     */
    private static File avatarFile(String jid) {
        File dir = new File(App.getInstance().getFilesDir(), "avatars");
        dir.mkdirs();
        return new File(dir, jid + ".jpg");
    }

    /** The stored picture of the JID as a file URI string, or null. */
    public static String getImageLink(String jid) {
        File f = avatarFile(jid);
        // Null when no picture is stored.
        return f.isFile() ? Uri.fromFile(f).toString() : null;
    }

    /** Stores the vCard's picture as the contact's picture; none removes it. */
    public static void applyVCard(VCard vCard, Contact contact) {
        byte[] avatar = vCard.getAvatar();
        File f = avatarFile(contact.getJid());
        if (avatar == null || avatar.length == 0) {
            f.delete();
        } else {
            write(f, avatar);
            // Evicts the image cache entry for the file URI, so lists load the new picture.
            App.evictCachedImage(Uri.fromFile(f).toString());
        }
    }

    private static void write(File f, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
        } catch (IOException e) {
            // Write errors are reported, not thrown.
            App.reportException(e);
        }
    }

    /** Points the contact's image link at its stored picture (or none). */
    public static void updateAvatar(Contact contact) {
        contact.setImageLink(getImageLink(contact.getJid()));
    }

    /** The own contact at registration: the picture chosen there becomes its picture. */
    public static void updateAvatar(Context context, Contact contact) {
        File picture = new File(context.getFilesDir(), "ImgQuaderaProfileFile.jpg");
        // The picture is copied only when the registration picture exists and the contact has a
        // JID; the link is refreshed either way.
        if (picture.isFile() && !TextUtils.isEmpty(contact.getJid())) {
            try {
                write(avatarFile(contact.getJid()), java.nio.file.Files.readAllBytes(picture.toPath()));
            } catch (IOException e) {
                App.reportException(e);
            }
        }
        updateAvatar(contact);
    }

    /** Keeps the latest prize-draw status for the next start. */
    public static void handlePrizeDrawStatus(Activity activity, PrizeDrawStatus status) {
        // A null status is ignored; activity is not used.
        if (status != null) {
            App.savePrizeDrawStatus(status);
        }
    }
}
