/*
 * Routes the panel's three buttons. Camera and gallery taps go to the MediaDialogListener.
 * Location starts LocationPicker for a result with request code 674, so its reply arrives in the
 * hosting activity's onActivityResult and not in this panel.
 */
package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quadera.android.activity.LocationPicker;
import com.quadera.android.lite.R;
import com.quadera.android.model.ChatDialog;

/**
 * Media panel with a camera and a gallery button, each reported to the listener, and a location
 * button that starts the location picker for Chat's request 674.
 */
public class MediaDialog extends ChatDialog implements View.OnClickListener {

    public interface MediaDialogListener {

        void onCameraSelected();

        void onGallerySelected();
    }

    private final MediaDialogListener listener;
    private final Activity activity;

    public MediaDialog(Context context, MediaDialogListener listener) {
        super((Activity) context, R.layout.dialog_media);
        this.listener = listener;
        // Kept as an Activity because startActivityForResult needs one; the context must therefore
        // be an Activity.
        this.activity = (Activity) context;
        getLayoutRoot().findViewById(R.id.btnMediaCamera).setOnClickListener(this);
        getLayoutRoot().findViewById(R.id.btnMediaLocation).setOnClickListener(this);
        getLayoutRoot().findViewById(R.id.btnMediaGallery).setOnClickListener(this);
    }

    @Override
    public Type getType() {
        return Type.MEDIA;
    }

    @Override
    public void onClick(View view) {
        // Anything that is neither camera nor location, that is the gallery button, is reported as
        // a gallery choice.
        if (view.getId() == R.id.btnMediaCamera) {
            listener.onCameraSelected();
        } else if (view.getId() == R.id.btnMediaLocation) {
            activity.startActivityForResult(new Intent(activity, LocationPicker.class), 674);
        } else {
            listener.onGallerySelected();
        }
    }
}
