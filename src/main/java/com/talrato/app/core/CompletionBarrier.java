package com.talrato.app.core;

import com.talrato.app.function.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for a number of tasks: each finished task calls countDown() (or complete()); when the
 * count reaches zero the listeners run once, on the thread of that last call. A listener added
 * after that runs at once. reset() restores the first count for another round.
 */
public class CompletionBarrier {
	private final int initialCount;
	private int count;
	private final List<Callback> listeners = new ArrayList<>();

	public CompletionBarrier(int count) {
		this.initialCount = count;
		this.count = count;
	}

	public void countDown() {
		List<Callback> run;
		synchronized (this) {
			if (count <= 0) return;
			if (--count > 0) return;
			run = new ArrayList<>(listeners);
		}
		for (Callback listener : run) listener.call();
	}

	public void complete() {
		countDown();
	}

	public synchronized boolean isDone() {
		return count <= 0;
	}

	public synchronized void reset() {
		count = initialCount;
	}

	public void addListener(Callback listener) {
		boolean done;
		synchronized (this) {
			listeners.add(listener);
			done = count <= 0;
		}
		if (done) listener.call();
	}

	public void setOnComplete(Callback listener) {
		synchronized (this) {
			listeners.clear();
		}
		addListener(listener);
	}

	public void setOnCompleteListener(Callback listener) {
		setOnComplete(listener);
	}

	public void onComplete(Callback listener) {
		addListener(listener);
	}
}
