package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quadera.android.model.ChatDialog;

/**
 * Media panel with a camera and a gallery button, each reported to the listener.
 */
public class MediaDialog extends ChatDialog implements View.OnClickListener {

    public interface MediaDialogListener {

        void onCameraSelected();

        void onGallerySelected();
    }

    private final MediaDialogListener listener;

    public MediaDialog(Context context, MediaDialogListener listener) {
        super((Activity) context, com.quadera.android.lite.R.layout.dialog_media);
        this.listener = listener;
        getLayoutRoot().findViewById(com.quadera.android.lite.R.id.btnMediaCamera).setOnClickListener(this);
        getLayoutRoot().findViewById(com.quadera.android.lite.R.id.btnMediaGallery).setOnClickListener(this);
    }

    @Override
    public Type getType() {
        return Type.MEDIA;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.quadera.android.lite.R.id.btnMediaCamera) {
            listener.onCameraSelected();
        } else {
            listener.onGallerySelected();
        }
    }
}
