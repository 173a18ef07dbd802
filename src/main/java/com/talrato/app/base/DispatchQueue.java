/*
 * Runs a dedicated Looper thread that the constructor starts; every posting or cancelling call
 * blocks on a latch until run has created the Handler.
 */
package com.talrato.app.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class DispatchQueue extends Thread {
	private static final String tag = "DispatchQueue";

	private final CountDownLatch readyLatch = new CountDownLatch(1);
	private volatile Handler handler;

	public DispatchQueue(String name) {
		setName(name);
		start();
	}

	public void cancelRunnable(Runnable runnable) {
		try {
			readyLatch.await();
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			ConsoleLog.e(tag, e);
		}
	}

	public void cleanupQueue() {
		try {
			readyLatch.await();
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			ConsoleLog.e(tag, e);
		}
	}

	public void postRunnable(Runnable runnable) {
		postRunnable(runnable, 0);
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler();
		// Counting down only after the Handler exists means every waiter sees a non-null handler.
		readyLatch.countDown();
		Looper.loop();
	}

	public void postRunnable(Runnable runnable, long delay) {
		try {
			readyLatch.await();
			// Non-positive delays post at once; positive ones are milliseconds.
			if (delay <= 0) {
				handler.post(runnable);
			} else {
				handler.postDelayed(runnable, delay);
			}
		} catch (Exception e) {
			// Failures such as interruption while waiting are logged, and the runnable is not
			// posted.
			ConsoleLog.e(tag, e);
		}
	}
}
