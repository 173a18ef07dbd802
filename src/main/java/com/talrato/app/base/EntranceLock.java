/*
 * Non-reentrant flag lock on an AtomicBoolean, whose delayed release runs on one Handler shared by
 * all instances.
 */
package com.talrato.app.base;

import android.os.Handler;

import com.talrato.app.function.Callback;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntranceLock {
	/**
	 * Created at class load, so it binds to the Looper of the thread that first loads the class.
	 */
	private static final Handler handler = new Handler();
	private final AtomicBoolean locked = new AtomicBoolean();

	public boolean isLock() {
		return locked.get();
	}

	public boolean tryLock() {
		return locked.compareAndSet(false, true);
	}

	public void unlock() {
		locked.set(false);
	}

	public boolean tryLock(Callback callback) {
		if (locked.compareAndSet(false, true)) {
			try {
				callback.call();
			} finally {
				// Released in finally, so a throwing callback cannot leave it locked.
				locked.set(false);
			}
			return true;
		}
		return false;
	}

	public void unlock(long delay) {
		unlock(delay, null);
	}

	public void unlock(long delay, Callback callback) {
		handler.postDelayed(() -> {
			unlock();
			if (callback != null) callback.call();
		}, delay);
	}
}
