/*
 * Records microphone audio while its panel is shown. show creates a temp file, starts a
 * MediaRecorder and begins a one-second progress tick on the given handler. Every way out (send,
 * discard, hide, or a failed start) goes through stop. stop ends the tick and the recorder, keeps
 * or deletes the file, and hides the panel. A null recorder means nothing is recording, so a
 * repeated stop skips straight to the hide check.
 */
package com.quadera.android.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.lite.R;
import com.quadera.android.model.ChatDialog;

import java.io.File;

/**
 * Audio recorder panel. Showing it starts recording to an .m4a file; the send button hands the
 * file to the listener; the discard button, cancel and hiding (also on back) delete it. Every way out
 * ends in the OnCloseListener.
 */
public class AudioRecorderDialog extends ChatDialog implements View.OnClickListener {

    public interface AudioRecorderDialogListener {

        void onRecordingProgress(long time);

        void onAudioRecorded(Uri uri);

        void onAudioDiscarded(Uri uri);

        void onRecordingStarted();

        void onRecordingStopped();
    }

    public interface OnCloseListener {

        void onClose();
    }

    private final Handler                     handler;
    private final AudioRecorderDialogListener listener;
    private final OnCloseListener             closeListener;
    private final TextView                    timeView;
    private       MediaRecorder               recorder;
    private       File                        file;
    private       long                        startTime;
    /**
     * Reports the elapsed time every second while recording.
     */
    private final Runnable                    progress = new Runnable() {

        @Override
        public void run() {
            long time = SystemClock.elapsedRealtime() - startTime;
            timeView.setText(DateUtils.formatElapsedTime(time / DateUtils.SECOND_IN_MILLIS));
            listener.onRecordingProgress(time);
            handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    };

    public AudioRecorderDialog(Context context, Handler handler, AudioRecorderDialogListener listener,
                               OnCloseListener closeListener) {
        // The context is cast, so it must be an Activity.
        super((Activity) context, R.layout.dialog_audio_recorder);
        this.handler = handler;
        this.listener = listener;
        this.closeListener = closeListener;
        timeView = (TextView) getLayoutRoot().findViewById(R.id.tvRecordTime);
        getLayoutRoot().findViewById(R.id.btnRecordSend).setOnClickListener(this);
        getLayoutRoot().findViewById(R.id.btnRecordDiscard).setOnClickListener(this);
    }

    @Override
    public Type getType() {
        return Type.AUDIO;
    }

    @Override
    public void show(int height) {
        super.show(height);
        try {
            // If getExternalFilesDir returns null, createTempFile puts the file in the default
            // temp directory instead.
            file = File.createTempFile("audio", ".m4a", activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC));
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Changing the order makes the calls throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On any setup failure stop runs without the timer having started. A recorder already
            // created is stopped and released there and the file deleted. The listener then gets
            // onRecordingStopped and onAudioDiscarded even though onRecordingStarted was never
            // called.
            App.reportException(e);
            stop(false);
            return;
        }
        // Timing starts only after recorder.start succeeded, so elapsed time counts from the real
        // start of recording.
        startTime = SystemClock.elapsedRealtime();
        timeView.setText(DateUtils.formatElapsedTime(0));
        // The first tick comes after one second, because "00:00" is already shown.
        handler.postDelayed(progress, DateUtils.SECOND_IN_MILLIS);
        listener.onRecordingStarted();
    }

    @Override
    public void onClick(View view) {
        // Any view other than the send button, that is the discard button, discards the recording.
        stop(view.getId() == R.id.btnRecordSend);
    }

    @Override
    public void hide() {
        // Hiding, including by back, always discards rather than sends.
        stop(false);
    }

    /**
     * Ends the recording, sends or deletes the file, hides the panel and reports the close.
     */
    private void stop(boolean send) {
        // The tick is removed first so no progress report follows onRecordingStopped.
        handler.removeCallbacks(progress);
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any data was written: nothing to send
                send = false;
            }
            recorder.release();
            // Clearing the field marks the recording as over, so a second stop call neither
            // releases the recorder twice nor reports twice.
            recorder = null;
            listener.onRecordingStopped();
            Uri uri = Uri.fromFile(file);
            if (send) {
                // On send the file is kept, and what happens to it next is up to the listener.
                listener.onAudioRecorded(uri);
            } else {
                file.delete();
                listener.onAudioDiscarded(uri);
            }
        }
        // An already hidden panel is neither hidden again nor reported to the close listener a
        // second time.
        if (getLayoutRoot().getVisibility() == View.VISIBLE) {
            super.hide();
            closeListener.onClose();
        }
    }
}
