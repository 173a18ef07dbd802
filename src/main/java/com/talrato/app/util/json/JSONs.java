/*
 * Static helpers that move data between org.json arrays and Java lists, and between JSON values
 * and text files read and written in the platform default charset. Most list and array helpers
 * catch JSONException, print the stack trace and return whatever was built so far, so a bad
 * element cuts the result short instead of failing. The class-based toList catches any exception
 * in the same way. The remove and subList helpers build new arrays and leave the input as it was,
 * while replace edits the given array in place.
 */
package com.talrato.app.util.json;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONs {
	public static class JSONIterator<T> implements Iterable<T> {
		final JSONArray array;
		JSONIterator(JSONArray array) {
			this.array = array;
		}
		public Iterator<T> iterator() {
			return new JSONArrayIterator(this);
		}
	}
	
	/**
	 * Lets a JSONArray be used in a for-each loop; T is unchecked, so an element of the wrong type
	 * fails with ClassCastException where it is used.
	 */
	public static <T> Iterable<T> iterate(JSONArray array) {
		return new JSONIterator<T>(array);		
	}
	
	// 1 as true, 0 as false
	public static boolean numericBooleanDeserialize(String str) {
		// Only the exact string "1" is true; null, "0", "true" or " 1" all give false.
		return "1".equals(str);
	}
	public static String numericBooleanSerialize(boolean b) {
		return b ? "1" : "0";
	}

	//
	// File helpers
	//	
	public static String readString(File file) throws IOException {
		// A missing file fails with IllegalArgumentException rather than IOException.
		if (!file.exists()) {
			throw new IllegalArgumentException("File not found: "+file.getPath());
		}
		return Files.asCharSource(file, Charset.defaultCharset()).read();
	}

	//
	// toList and toArray helpers
	//
	public static <T> List<T> toList(JSONArray array, Class<? extends JSONDeserializer> clz) {
		return toList(array, clz, null /* all */);
	}	

	public static <T> List<T> toList(JSONArray array, Class<? extends JSONDeserializer> clz, Predicate<T> filter) {
		List<T> list = Lists.newArrayList();
		try {
			for (int i = 0, N=array.length(); i < N; i++) {
				// A fresh deserializer is created for every element, so the class needs an
				// accessible no-arg constructor; if creation fails, the catch below ends the loop
				// with an empty or partial list.
				JSONDeserializer<T> deser = (JSONDeserializer<T>)clz.newInstance();
				// getJSONObject throws for an element that is not an object, which stops the loop
				// and returns the elements gathered so far.
				T ol = deser.fromJSONObject(array.getJSONObject(i));
				// A null filter keeps every element, and the filter sees the already deserialized
				// value.
				if (filter == null || filter.apply(ol)) {					
					list.add(ol);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static <S,T> List<T> toList(JSONArray array, Function<S,T> deser) {
		List<T> list = Lists.newArrayList();
		try {
			for (int i = 0, N=array.length(); i < N; i++) {
				S s = (S)array.get(i);
				if (s != null) {
					list.add(deser.apply(s));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static List<String> toStringList(JSONArray array) {
		// An element that is not a String, such as a number, makes this cast throw
		// ClassCastException, which toList does not catch, so it reaches the caller.
		return toList(array, obj->(String)obj);
	}
	
	public static List<Integer> toIntegerList(JSONArray array) {
		return toList(array, obj->(Integer)obj);
	}
	
	/**
	 * ser is applied in the collection's iteration order, and each result is appended to the new
	 * array.
	 */
	public static <S,T> JSONArray toJSONArray(Collection<S> list, Function<S,T> ser) {
		JSONArray array = new JSONArray();
		for (S o : list) {
			array.put(ser.apply(o));
		}
		return array;
	}
	
	public static JSONObject toJSONObject(File file) throws IOException, JSONException {
		return new JSONObject(readString(file));
	}
	
	public static JSONArray toJSONArray(File file) throws IOException, JSONException {
		return new JSONArray(readString(file));
	}
	
	public static void toFile(JSONObject json, File file) throws IOException {
		// Overwrites the file with the compact, single-line JSON text.
		Files.asCharSink(file, Charset.defaultCharset()).write(json.toString());
	}
	
	public static void toFile(JSONArray array, File file) throws IOException {
		Files.asCharSink(file, Charset.defaultCharset()).write(array.toString());
	}
	
	/**
	 * Replaces only the first element equal to o by Objects.equal and returns its index, or -1 if
	 * none matches; for example, replacing "b" with "c" in ["a","b","b"] gives ["a","c","b"] and
	 * returns 1.
	 */
	public static <T> int replace(JSONArray array, T o, T v) throws JSONException {
		for (int i = 0, N = array.length(); i < N; i++) {
			if (Objects.equal(array.get(i), o)) {
				array.put(i, v);
				return i;
			}
		}
		return -1;
	}
	
	public static <T> JSONArray remove(JSONArray array, Predicate<T> filter) {
		JSONArray r = new JSONArray();
		try {
			for (int i = 0, N = array.length(); i < N; i++) {
				Object obj = array.get(i);
				// Elements for which the filter returns true are dropped; the rest keep their
				// order in the new array.
				if (!filter.apply((T)obj)) {
					r.put(obj);
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * A negative or out-of-range idx removes nothing and just copies the array.
	 */
	public static JSONArray remove(JSONArray array, int idx) {
		JSONArray r = new JSONArray();
		try {
			for (int i = 0, N = array.length(); i < N; i++) {
				if (i != idx) {
					r.put(array.get(i));
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	public static JSONArray subList(JSONArray array, int start, int end) {
		JSONArray r = new JSONArray();
		try {
			// end is exclusive, so start 1 and end 3 on [a,b,c,d] give [b,c]; an end past the
			// length makes get throw, leaving the elements copied so far.
			for (int i = start; i < end; i++) {
				r.put(array.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
}
