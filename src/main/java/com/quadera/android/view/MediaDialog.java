package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quadera.android.lite.R;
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
        super((Activity) context, R.layout.dialog_media);
        this.listener = listener;
        getLayoutRoot().findViewById(R.id.btnMediaCamera).setOnClickListener(this);
        getLayoutRoot().findViewById(R.id.btnMediaGallery).setOnClickListener(this);
    }

    @Override
    public Type getType() {
        return Type.MEDIA;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnMediaCamera) {
            listener.onCameraSelected();
        } else {
            listener.onGallerySelected();
        }
    }
}
