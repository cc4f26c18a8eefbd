/*
 * Shows a titled message dialog whose whole content lives in the fragment arguments. The static
 * show methods pack the title, message, button labels, action and caller Bundle into those
 * arguments, and onCreateDialog unpacks them. The positive button looks up the current activity at
 * click time and passes the action and Bundle to it if it is an AlertDialogListener, so no
 * listener reference is held.
 */
package com.quadera.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quadera.android.AppConstants;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * A message dialog with a positive and an optional negative button. The positive button reports
 * the dialog's action and Bundle to the hosting activity's AlertDialogListener; the negative
 * button and cancelling only close it.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * The host's side of a confirmed dialog. The dialog calls onAlertDialogConfirmed; BaseActivity
     * hands that on to onDialogAction, so a screen may override either.
     */
    public interface AlertDialogListener {
        void onAlertDialogConfirmed(DialogFragment dialog, AppConstants.DialogAction action, Bundle bundle);

        void onDialogAction(DialogFragment dialog, AppConstants.DialogAction action, Bundle arguments);
    }

    /**
     * A negative button appears only when negativeButton is not null; the dialog is always
     * cancelable.
     */
    public static AlertDialogFragment show(BaseActivity activity, String title, String message, String positiveButton,
            String negativeButton, AppConstants.DialogAction action, Bundle args) {
        return show(activity, title, message, positiveButton, negativeButton, action, args, true);
    }

    /** Without a negative button; positiveButton null means "OK". */
    public static AlertDialogFragment show(BaseActivity activity, String title, String message, String positiveButton,
            AppConstants.DialogAction action, Bundle args, boolean cancelable) {
        return show(activity, title, message, positiveButton, null, action, args, cancelable);
    }

    private static AlertDialogFragment show(BaseActivity activity, String title, String message, String positiveButton,
            String negativeButton, AppConstants.DialogAction action, Bundle args, boolean cancelable) {
        // Arguments rather than fields carry the content because the framework restores a
        // fragment's arguments when it re-creates the dialog, and fields would be lost.
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", message);
        b.putString("positive", positiveButton);
        b.putString("negative", negativeButton);
        b.putSerializable("action", action);
        // The action is stored as a Serializable, and the click handler casts it back to
        // DialogAction.
        b.putBundle("args", args);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(b);
        // With false, neither back nor a touch outside dismisses the dialog; only the buttons
        // close it.
        dialog.setCancelable(cancelable);
        // Every dialog shows under the same tag "alert_dialog", so the tag cannot tell apart two
        // that are open together.
        dialog.show(activity.getSupportFragmentManager(), "alert_dialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        // A null positive label falls back to the R.string.ok text.
        String positive = b.getString("positive");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(b.getString("title"))
                .setMessage(b.getString("message"))
                .setPositiveButton(positive != null ? positive : getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The activity is checked when the button is clicked, so a re-created
                        // activity gets the call. An activity without the interface gets nothing,
                        // and the dialog just closes.
                        if (getActivity() instanceof AlertDialogListener) {
                            ((AlertDialogListener) getActivity()).onAlertDialogConfirmed(AlertDialogFragment.this,
                                    (AppConstants.DialogAction) b.getSerializable("action"), b.getBundle("args"));
                        }
                    }
                });
        // Passing a null listener makes the negative button only dismiss the dialog.
        if (b.getString("negative") != null)
            builder.setNegativeButton(b.getString("negative"), null);
        return builder.create();
    }
}
