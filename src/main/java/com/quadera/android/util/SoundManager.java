/*
 * A process-wide singleton maps raw resource ids to SoundPool sample ids and to per-sound volumes.
 * init must run before play. Both are synchronized on the instance, so loading and playing never
 * interleave.
 */
package com.quadera.android.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Preloaded short sounds played through one SoundPool, keyed by R.raw id.
 */
public final class SoundManager {

    private static SoundManager instance;
    private SoundPool pool;
    private final HashMap<Integer, Integer> soundIds = new HashMap<>();
    private final HashMap<Integer, Float> volumes = new HashMap<>();

    public static synchronized SoundManager getInstance() {
        if (instance == null)
            instance = new SoundManager();
        return instance;
    }

    /** Loads each raw resource of the map; the value is its playback volume (0..1). */
    public synchronized void init(Context context, HashMap<Integer, Float> sounds) {
        if (pool == null) {
            // The pool is built once and reused by later init calls. At most two sounds play at
            // the same time, tagged as notification events.
            pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()).build();
        }
        for (Map.Entry<Integer, Float> sound : sounds.entrySet()) {
            // load returns a sample id at once while decoding continues in the background. Calling
            // init again with the same resource id loads it again and replaces the stored sample
            // id.
            soundIds.put(sound.getKey(), pool.load(context, sound.getKey(), 1));
            volumes.put(sound.getKey(), sound.getValue());
        }
    }

    /** Plays a sound given to init; unknown ids are ignored. */
    public synchronized void play(int rawResId) {
        Integer soundId = soundIds.get(rawResId);
        if (pool != null && soundId != null) {
            // init fills volumes in the same step as soundIds, so a found soundId always has a
            // volume to unbox here.
            float volume = volumes.get(rawResId);
            // The same volume goes to the left and right channels, with priority 1, no loop and
            // normal rate.
            pool.play(soundId, volume, volume, 1, 0, 1f);
        }
    }
}
