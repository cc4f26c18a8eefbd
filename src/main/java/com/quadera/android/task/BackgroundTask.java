/*
 * Runs runTask on a shared cached thread pool, then posts one Runnable to the main looper that
 * delivers the outcome to the callback. The exception field is the only state passed from the
 * worker to the main thread, where the posted Runnable reads it. Whenever it is set, onError wins,
 * even if runTask also returned a value.
 */
package com.quadera.android.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work run off the main thread whose result goes to a ResultCallback on the main thread:
 * onError when runTask threw or set exception, onResult otherwise.
 */
public abstract class BackgroundTask {

    /** Progress and end of a long operation (an upload). */
    public interface TaskCallback<T> {
        void onProgress(Integer percent);

        void onComplete();

        void onError(Exception e);
    }

    /** Receives the result of an operation (the uploaded file's id). */
    public interface ChatInputListener<T> {
        void onResult(T result);
    }

    /**
     * Gets exactly one call per execute, on the main thread: onResult with runTask's value, or
     * onError.
     */
    public interface ResultCallback<T> {
        void onResult(T result);

        void onError(Exception e);
    }

    /**
     * Cached pool: each execute gets an idle thread or a new one, so tasks run in parallel with no
     * queue.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ResultCallback callback;
    /** The failure of runTask; a subclass that catches its own errors sets it. */
    protected Exception exception;

    protected BackgroundTask(ResultCallback callback) {
        this.callback = callback;
    }

    protected abstract Object runTask() throws Exception;

    public final void execute() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = runTask();
                } catch (Exception e) {
                    exception = e;
                }
                // Final copy of result so the inner Runnable can capture it.
                final Object done = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null)
                            return;
                        if (exception != null)
                            callback.onError(exception);
                        else
                            callback.onResult(done);
                    }
                });
            }
        });
    }
}
