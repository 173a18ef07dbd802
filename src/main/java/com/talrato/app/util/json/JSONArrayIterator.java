/*
 * Walks the JSONArray held by a JSONs.JSONIterator by index, handing out each element through opt;
 * the array length is read again on every hasNext.
 */
package com.talrato.app.util.json;

import java.util.Iterator;

class JSONArrayIterator implements Iterator {
	final JSONs.JSONIterator iterator;
	private int index;
	JSONArrayIterator(JSONs.JSONIterator iterator) {
		this.iterator = iterator;
	}
	public boolean hasNext() {
		return index < iterator.array.length();
	}

	public Object next() {
		Object o = iterator.array.opt(index);
		++index;
		return o;
	}
}
