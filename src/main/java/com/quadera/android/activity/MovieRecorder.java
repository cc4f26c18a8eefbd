/*
 * Drives a MediaRecorder through one recording. The toggle starts it; a second tap, the duration
 * limit or back ends it. Every exit goes through finish(int), which stops and releases the
 * recorder and sets the result. The recorder field doubles as the state, with null meaning not
 * recording.
 */
package com.quadera.android.activity;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * In-app video recorder writing to the MediaStore.EXTRA_OUTPUT file, limited to
 * EXTRA_DURATION_LIMIT seconds. Stopping (or reaching the limit) returns RESULT_OK; a failed
 * recording returns 777 and discarding (also back) returns 778.
 */
public class MovieRecorder extends BaseActivity implements View.OnClickListener, MediaRecorder.OnInfoListener {

    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell them apart.
     */
    public static final int RESULT_FAILED    = 777;
    public static final int RESULT_DISCARDED = 778;
    private MediaRecorder recorder;
    private Button        toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_recorder);
        toggle = (Button) findViewById(R.id.btRecordToggle);
        toggle.setOnClickListener(this);
        findViewById(R.id.btRecordDiscard).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btRecordDiscard) {
            finish(RESULT_DISCARDED);
        } else if (recorder == null) {
            start();
        } else {
            finish(RESULT_OK);
        }
    }

    private void start() {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: sources, then output format, then encoders, then
            // output settings, then prepare and start; a different order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // The limit is in seconds, 60 by default, converted to milliseconds, so a limit of 30
            // gives 30000.
            recorder.setMaxDuration(getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 60) * 1000);
            // Only the path of the output URI is used.
            recorder.setOutputFile(output.getPath());
            recorder.setPreviewDisplay(((SurfaceView) findViewById(R.id.svPreview))
                    .getHolder().getSurface());
            recorder.setOnInfoListener(this);
            recorder.prepare();
            recorder.start();
            toggle.setText(R.string.chat_stop);
        } catch (Exception e) {
            App.reportException(e);
            finish(RESULT_FAILED);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the limit keeps the recording, the same as a normal stop.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            finish(RESULT_OK);
        }
    }

    @Override
    public void onBackPressed() {
        finish(RESULT_DISCARDED);
    }

    /**
     * Stops and releases the recorder, then closes with the result code; a recording that cannot
     * be stopped cleanly counts as failed.
     */
    private void finish(int resultCode) {
        if (recorder != null) {
            try {
                // stop throws when no valid data was recorded, for example when it is stopped
                // right after start; a save then becomes a failure, while a discard stays a
                // discard.
                recorder.stop();
            } catch (RuntimeException e) {
                if (resultCode == RESULT_OK) {
                    resultCode = RESULT_FAILED;
                }
            }
            // Released and cleared on every path, so a later call to finish skips this block.
            recorder.release();
            recorder = null;
        } else if (resultCode == RESULT_OK) {
            resultCode = RESULT_FAILED;
        }
        setResult(resultCode);
        finish();
    }
}
