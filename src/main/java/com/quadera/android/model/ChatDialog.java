/*
 * Base for the chat's bottom panels: the constructor inflates a panel into R.id.chatPanels,
 * hidden, and show and hide then toggle it. Subclasses report their Type and may override cancel,
 * onTouchEvent and onBackPressed, whose defaults hide, decline and ignore.
 */
package com.quadera.android.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.lite.R;

/**
 * Bottom panel of the chat screen that takes the keyboard's place. Its layout is added, hidden,
 * to the activity's R.id.chatPanels container and shown at the height the chat gives it.
 */
public abstract class ChatDialog {

    public enum Type {
        EMOTICONS, MEDIA, AUDIO
    }

    protected final Activity activity;
    private final View       layoutRoot;

    protected ChatDialog(Activity activity, int layoutId) {
        this.activity = activity;
        // The activity's content view must already hold chatPanels, or container is null and
        // addView fails.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.chatPanels);
        layoutRoot = LayoutInflater.from(activity).inflate(layoutId, container, false);
        layoutRoot.setVisibility(View.GONE);
        container.addView(layoutRoot);
    }

    public abstract Type getType();

    public View getLayoutRoot() {
        return layoutRoot;
    }

    /**
     * Shows the panel with the given height in pixels.
     */
    public void show(int height) {
        // The params exist because the view was added to the container; changing them in place
        // only takes effect through the requestLayout below.
        layoutRoot.getLayoutParams().height = height;
        layoutRoot.setVisibility(View.VISIBLE);
        layoutRoot.requestLayout();
    }

    public void hide() {
        layoutRoot.setVisibility(View.GONE);
    }

    /**
     * Stops whatever the panel is doing; panels without an operation just hide.
     */
    public void cancel() {
        hide();
    }

    /**
     * Touch events the activity did not consume; panels that do not track gestures ignore them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void onBackPressed() {
    }
}
