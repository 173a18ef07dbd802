package com.talrato.app.function;

/**
 * Takes one value: the listener type handed to loaders, dialogs and API helpers.
 */
public interface Consumer<T> {
	void accept(T t);
}
