/*
 * Tracks whether the app is visible by counting activity starts and stops, fed by the platform's
 * activity and component callbacks, and passes each change on to registered listeners. Every entry
 * point goes through setForeground, which drops repeats so that a listener hears each transition
 * once. The state lives in one shared singleton, while listeners sit in a static copy-on-write
 * list, so adding a listener during a notification does not disturb the loop in progress.
 * Callbacks reach the instance only once it is registered with the Application.
 */
package com.quadera.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells foreground and background apart by counting started activities: the first start means
 * foreground, the last stop (or the UI being hidden) means background. Listeners hear each change
 * once, on the main thread.
 */
public final class AppLifecycleManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /** Told when the app changes between foreground and background. */
    public interface AppLifecycleListener {
        void onEnterForeground();

        void onEnterBackground();
    }

    private static final AppLifecycleManager instance = new AppLifecycleManager();
    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a listener added while others are
     * being told is not called in that round.
     */
    private static final CopyOnWriteArrayList<AppLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /** True while the app is in the foreground. */
    public boolean inForeground;
    /**
     * Activities started and not yet stopped; never below zero.
     */
    private int started;

    public static AppLifecycleManager getInstance() {
        return instance;
    }

    public static void addListener(AppLifecycleListener listener) {
        // The contains check stops a listener being added twice, which would make it hear each
        // change twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    private void setForeground(boolean foreground) {
        // Unchanged state sends no notification, so starts or resumes of further activities stay
        // silent.
        if (inForeground == foreground)
            return;
        inForeground = foreground;
        for (AppLifecycleListener listener : listeners) {
            if (foreground)
                listener.onEnterForeground();
            else
                listener.onEnterBackground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        setForeground(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so that a stop without a matching start cannot push the count negative;
        // without the clamp the count would stay out of step and the last stop would never reach
        // zero.
        started = Math.max(0, started - 1);
        if (started == 0)
            setForeground(false);
    }

    @Override
    public void onTrimMemory(int level) {
        // A hidden UI counts as background even while activities are still counted as started; the
        // next start or resume brings the foreground back.
        if (level == TRIM_MEMORY_UI_HIDDEN)
            setForeground(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume sets the foreground too, not only start.
        setForeground(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
