/*
 * Keeps one MediaPlayer at a time. play releases the previous player before creating the next one,
 * and stop releases it and nulls the field. The progress Runnable reposts itself on the handler
 * every 200 ms only while that field is non-null, so progress callbacks run on the handler's
 * thread.
 */
package com.quadera.android.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.quadera.android.App;

/**
 * Plays one audio message at a time with MediaPlayer and reports start, progress (every 200 ms,
 * through the given handler), completion and stop to the listener.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {

    public interface PlaybackListener {

        void onPlaybackProgress(int duration, int progress, String id);

        void onPlaybackCompleted(String id);

        void onPlaybackStopped();

        void onPlaybackStarted();
    }

    private final Context              context;
    private final Handler              handler;
    private final PlaybackListener listener;
    private       MediaPlayer          player;
    /**
     * Message id of the current playback, reported with progress and completion; it is kept after
     * stop.
     */
    private       String               id;
    private final Runnable             progress = new Runnable() {

        @Override
        public void run() {
            if (player != null) {
                // While paused the player still exists, so progress keeps firing with an unchanged
                // position.
                listener.onPlaybackProgress(player.getDuration(), player.getCurrentPosition(), id);
                handler.postDelayed(this, 200L);
            }
        }
    };

    private AudioPlayer(Context context, Handler handler, PlaybackListener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
    }

    public static AudioPlayer create(Context context, Handler handler, PlaybackListener listener) {
        return new AudioPlayer(context, handler, listener);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops any current playback, then plays uri from startPosition (ms) as message id.
     */
    public void play(Uri uri, int startPosition, String id) {
        // false: switching to another message does not tell the listener that the previous one
        // stopped.
        stop(false);
        this.id = id;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(context, uri);
            // prepare is synchronous, so the caller's thread waits until the source is ready.
            player.prepare();
            player.seekTo(startPosition);
            player.start();
        } catch (Exception e) {
            App.reportException(e);
            // On failure the listener hears stopped and never started, and no progress is
            // scheduled.
            stop(true);
            return;
        }
        listener.onPlaybackStarted();
        handler.post(progress);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * Releases the player; notify tells the listener that playback stopped.
     */
    public void stop(boolean notify) {
        // Removing the callbacks first ends the 200 ms progress loop, even before the player is
        // nulled.
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
            if (notify) {
                listener.onPlaybackStopped();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listener.onPlaybackCompleted(id);
        // The listener receives completed, then stopped.
        stop(true);
    }
}
