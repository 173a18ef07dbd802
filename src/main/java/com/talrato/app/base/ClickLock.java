/*
 * Debounces clicks with one EntranceLock per view, keyed by the view's hashCode (or 0 for null) in
 * a shared SparseArray; an entry is created on first lock and removed when its delayed unlock
 * fires.
 */
package com.talrato.app.base;

import android.util.SparseArray;
import android.view.View;

import com.talrato.app.function.Callback;

/**
 * View 단위로 클릭 잠금을 관리한다.
 * View가 null이면 공통 key(0)로 잠금/해제를 처리한다.
 */
public class ClickLock {
	/**
	 * Milliseconds, as EntranceLock passes it to Handler.postDelayed.
	 */
	public static final long DEFAULT_DELAY = 600;
	private static final ClickLock instance = new ClickLock();

	private final SparseArray<EntranceLock> locks = new SparseArray<>();

	public static boolean isLock(View target) {
		final int hash = target != null ? target.hashCode() : 0;
		final EntranceLock lock = instance.locks.get(hash);
		return (lock != null && lock.isLock());
	}

	public static boolean lock(View target) {
		final int hash = target != null ? target.hashCode() : 0;
		EntranceLock lock = instance.locks.get(hash);
		if (lock == null) {
			instance.locks.put(hash, lock = new EntranceLock());
		}
		return lock.tryLock();
	}

	public static boolean tryLock(View target, Callback callback) {
		return tryLock(target, DEFAULT_DELAY, callback);
	}

	/**
	 * Example: a tap at 0 ms runs the callback, a second tap at 300 ms returns false without
	 * calling it, and after 600 ms the view can be locked again.
	 */
	public static boolean tryLock(View target, long delay, Callback callback) {
		if (lock(target)) {
			// The delayed unlock is scheduled in finally, so a throwing callback still releases
			// the view.
			try {
				callback.call();
			} finally {
				unlock(target, delay);
			}
			return true;
		}
		return false;
	}

	public static void unlock(View target) {
		unlock(target, DEFAULT_DELAY);
	}

	public static void unlock(View target, long delay) {
		final int hash = target != null ? target.hashCode() : 0;
		EntranceLock lock = instance.locks.get(hash);
		// With no entry there is nothing to release; otherwise the map entry is dropped only after
		// the delay runs.
		if (lock != null) lock.unlock(delay, () -> instance.locks.remove(hash));
	}

	public static boolean isLock() {
		return isLock(null);
	}

	public static boolean tryLock(Callback callback) {
		return tryLock(null, DEFAULT_DELAY, callback);
	}

	public static boolean lock() {
		return lock(null);
	}

	public static void unlock() {
		unlock(null, DEFAULT_DELAY);
	}

	public static boolean tryLock(long delay, Callback callback) {
		return tryLock(null, delay, callback);
	}
}
