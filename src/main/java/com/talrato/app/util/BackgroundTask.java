package com.talrato.app.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work off the main thread for a target held weakly (a page, an activity): onPreExecute on the
 * calling thread, doInBackground on a worker thread, then onPostExecute (or onCancelled) on the
 * main thread. The target is null in the hooks once it has been collected.
 */
public abstract class BackgroundTask<Params, Progress, Result, T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final WeakReference<T> target;
    private volatile boolean cancelled;
    private final AtomicBoolean delivered = new AtomicBoolean();
    private Future<?> future;

    public BackgroundTask(T target) {
        this.target = new WeakReference<>(target);
    }

    protected void onPreExecute(T target) {}

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(T target, Params... params);

    protected void onPostExecute(T target, Result result) {}

    protected void onCancelled(T target) {}

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result, T> execute(final Params... params) {
        onPreExecute(target.get());
        future = EXECUTOR.submit(() -> {
            final Result result;
            try {
                result = cancelled ? null : doInBackground(target.get(), params);
            } catch (RuntimeException e) {
                MAIN.post(() -> { throw e; });
                return;
            }
            if (!delivered.compareAndSet(false, true)) return;
            MAIN.post(() -> {
                if (cancelled) onCancelled(target.get());
                else onPostExecute(target.get(), result);
            });
        });
        return this;
    }

    /** Stops the work if it hasn't finished; onCancelled runs instead of onPostExecute. */
    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        boolean stopped = future != null && future.cancel(mayInterrupt);
        if (stopped && delivered.compareAndSet(false, true)) MAIN.post(() -> onCancelled(target.get()));
        return stopped;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
