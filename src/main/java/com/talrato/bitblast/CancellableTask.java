/*
 * A Runnable that carries a cancel flag and the Future from its submission. cancel reaches the
 * executor only after executeInPipeline has run; before that it just sets the flag and calls
 * onCancelled.
 */
package com.talrato.bitblast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A unit of work to be executed asynchronously in a pipeline.
 */
@SuppressWarnings("WeakerAccess")
public abstract class CancellableTask implements Runnable {

    private Future<?> future;
    private volatile boolean cancelled;
    private volatile boolean done;

    public void cancel(boolean mayInterruptThreadIfStarted) {
        cancelled = true;
        // Read once into a local so the null check and the cancel call use the same Future.
        Future<?> future = this.future;
        if (future != null) {
            future.cancel(mayInterruptThreadIfStarted);
        }
        onCancelled();
    }

    public void executeInPipeline(ExecutorService executors) {
        future = executors.submit(this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    protected void setDone(boolean done) {
        this.done = done;
    }

    public abstract void onCancelled();

}
