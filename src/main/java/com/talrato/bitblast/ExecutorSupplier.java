/*
 * Hands out the thread pools and the main-thread Handler used for image-loading work. Local reads
 * and writes share one two-thread pool with default threads. Decode, background and lightweight
 * work run in separate pools whose threads drop themselves to background priority.
 */
package com.talrato.bitblast;

import android.os.Handler;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExecutorSupplier {

    private final ExecutorService backgroundExecutor;
    private final ExecutorService lightweightExecutor;
    private final ExecutorService ioExecutor;
    private final ExecutorService decodeExecutor;
    private final Handler mainHandler;

    public ExecutorSupplier(Handler mainHandler, int poolSize) {
        this.mainHandler = mainHandler;

        ThreadPriorityFactory factory = new ThreadPriorityFactory(Process.THREAD_PRIORITY_BACKGROUND);

        // No thread factory is passed, so these threads keep the default priority; at most two
        // reads or writes run at once and the rest wait in the queue.
        ioExecutor = Executors.newFixedThreadPool(2); // shared by local reads and writes
        decodeExecutor = Executors.newFixedThreadPool(poolSize, factory);
        backgroundExecutor = Executors.newFixedThreadPool(poolSize, factory);
        // A single thread, so tasks submitted here run one at a time in submission order.
        lightweightExecutor = Executors.newFixedThreadPool(1, factory);
    }

    /**
     * For background tasks.
     */
    public ExecutorService forBackgroundTasks() {
        return backgroundExecutor;
    }

    public ExecutorService forDecode() {
        return decodeExecutor;
    }

    /**
     * For tasks that are lightweight.
     */
    public ExecutorService forLightweightBackgroundTasks() {
        return lightweightExecutor;
    }

    /**
     * For opening and reading from a local file.
     */
    public ExecutorService forLocalStorageRead() {
        return ioExecutor;
    }

    /**
     * For writing to a local file.
     */
    public ExecutorService forLocalStorageWrite() {
        return ioExecutor;
    }

    /**
     * For running tasks on the main thread.
     */
    public Handler forUi() {
        return mainHandler;
    }

    private class ThreadPriorityFactory implements ThreadFactory {
        private final int priority;

        public ThreadPriorityFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(final Runnable r) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Process.setThreadPriority changes the calling thread, so it is set
                        // inside the new thread's run rather than on the thread that creates it; a
                        // failure leaves the thread at its normal priority.
                        Process.setThreadPriority(priority);
                    } catch (Throwable t) {
                        // Ignore
                    }

                    r.run();
                }
            };

            return new Thread(runnable);
        }
    }
}
