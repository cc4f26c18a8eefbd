/*
 * Reuses the AccountIsLocked screen for an outdated app version, changing only its message, its
 * button text and what its button does.
 */
package com.quadera.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quadera.android.lite.R;

/**
 * Status 8: this version may no longer connect. The button opens the app's store page.
 */
public class VersionOutDate extends AccountIsLocked {

    @Override
    protected int getMessageId() {
        return R.string.version_out_date;
    }

    @Override
    protected int getButtonTextId() {
        return R.string.version_update;
    }

    @Override
    public void onClick(View v) {
        try {
            // The market scheme needs an installed store app to handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
