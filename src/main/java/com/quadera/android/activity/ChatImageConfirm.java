package com.quadera.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quadera.android.base.BaseActivity;

/**
 * Shows the picked or taken image ("image_uri") or video ("video_uri") before it is sent to the
 * contact named by "quaderaContacts". Send returns RESULT_OK with the same extra; cancel returns
 * RESULT_CANCELED.
 */
public class ChatImageConfirm extends BaseActivity implements View.OnClickListener {

    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.quadera.android.lite.R.layout.activity_chat_image_confirm);
        key = getIntent().hasExtra("video_uri") ? "video_uri" : "image_uri";
        Uri uri = Uri.parse(getIntent().getStringExtra(key));
        ((TextView) findViewById(com.quadera.android.lite.R.id.tvConfirmTo)).setText(getString(
                com.quadera.android.lite.R.string.chat_send_to, getIntent().getStringExtra("quaderaContacts")));
        if ("video_uri".equals(key)) {
            VideoView videoView = (VideoView) findViewById(com.quadera.android.lite.R.id.vvConfirmVideo);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.start();
        } else {
            ((ImageView) findViewById(com.quadera.android.lite.R.id.ivConfirmImage)).setImageURI(uri);
        }
        findViewById(com.quadera.android.lite.R.id.btConfirmSend).setOnClickListener(this);
        findViewById(com.quadera.android.lite.R.id.btConfirmCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.quadera.android.lite.R.id.btConfirmSend) {
            setResult(RESULT_OK, new Intent().putExtra(key, getIntent().getStringExtra(key)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
