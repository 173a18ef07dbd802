package com.talrato.app.function;

/**
 * A task with no argument and no result: click actions, completion listeners, delayed runs.
 */
public interface Callback {
	void call();
}
