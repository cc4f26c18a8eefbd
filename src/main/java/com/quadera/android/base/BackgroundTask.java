/*
 * Runs a subclass's doInBackground on the executor the caller picks, once per executeOn call. Its
 * result is discarded, and an exception from it is reported, not rethrown. The two listener
 * interfaces are callback shapes for other code.
 */
package com.quadera.android.base;

import com.quadera.android.App;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * Fire-and-forget work on a given executor; a failure is reported through App.reportException.
 */
public abstract class BackgroundTask {

    /** Receives the result of a background load. */
    public interface ChatInputListener<T> {
        /**
         * Unlike doInBackground, failures here are thrown to whoever calls the listener.
         */
        void onTaskResult(T result) throws SmackException, IOException, XMPPException;
    }

    /** Progress and end of a transfer. */
    public interface TaskCallback<T> {
        void onSuccess();

        void onError(Exception e);

        /**
         * The percentage arrives boxed, so callers can pass null.
         */
        void onProgress(Integer percent);
    }

    protected abstract Object doInBackground() throws Exception;

    public final void executeOn(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned value is dropped, so results must reach callers through the
                    // subclass's own callbacks.
                    doInBackground();
                } catch (Exception e) {
                    // Only Exception is caught, so an Error thrown on the worker thread is not
                    // reported here.
                    App.reportException(e);
                }
            }
        });
    }
}
