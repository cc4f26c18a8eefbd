/*
 * Previews one media item before it is sent. onCreate picks the extra key (video if present, image
 * otherwise), shows the URI in a VideoView or an ImageView and labels the recipient. Send runs
 * localCopy on a background thread and then returns the result on the UI thread under the same
 * key. The key field is the state shared by the preview and the result.
 */
package com.quadera.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AvatarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picked or taken image ("image_uri") or video ("video_uri") before it is sent to the
 * contact named by "quaderaContacts". Send returns RESULT_OK with the extra pointing at a local
 * file; cancel returns RESULT_CANCELED.
 */
public class ChatImageConfirm extends BaseActivity implements View.OnClickListener {

    /**
     * The extra that is both read and returned: "video_uri" when present, else "image_uri".
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_image_confirm);
        key = getIntent().hasExtra("video_uri") ? "video_uri" : "image_uri";
        Uri uri = Uri.parse(getIntent().getStringExtra(key));
        ((TextView) findViewById(R.id.tvConfirmTo)).setText(getString(
                R.string.chat_send_to, getIntent().getStringExtra("quaderaContacts")));
        if ("video_uri".equals(key)) {
            VideoView videoView = (VideoView) findViewById(R.id.vvConfirmVideo);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.start();
        } else {
            ((ImageView) findViewById(R.id.ivConfirmImage)).setImageURI(uri);
        }
        findViewById(R.id.btConfirmSend).setOnClickListener(this);
        findViewById(R.id.btConfirmCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.btConfirmSend) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Disabled so that a second tap cannot start another copy while the first is running.
        view.setEnabled(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String uri = localCopy(Uri.parse(getIntent().getStringExtra(key)));
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A failed copy returns RESULT_CANCELED, with the key's value null.
                        setResult(uri != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(key, uri));
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The chat sends the URI's path as the local file, so media picked through a content URI is
     * first copied into a media file of the app (named by the URI's hash, with the type's
     * extension). Null when it cannot be read.
     */
    private String localCopy(Uri uri) {
        // Non-content URIs, such as file URIs, are returned unchanged.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.toString();
        }
        try {
            // The extension comes from the provider's MIME type; for example, video/mp4 maps to
            // mp4.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            // Hashing the URI gives the same name for the same source, so picking it again writes
            // over the same file.
            File file = AvatarUtils.createMediaFile(AppVersionUtils.hash("MD5", uri.toString()), ext);
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[16 * 1024];
            // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return Uri.fromFile(file).toString();
        } catch (Exception e) {
            App.reportException(e);
            return null;
        }
    }
}
