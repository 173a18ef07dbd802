/*
 * Every factory and operation fills a fresh ArrayList and wraps it in a new Stream, so no two
 * streams share a list and a stream's items never change once it is built. Each operation runs
 * eagerly, with one full pass per call, so map(f).limit(1) still applies f to every item.
 */
package com.talrato.app.stream;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.talrato.app.function.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collector;

/**
 * A small sequence helper over a copy of its items: of(...)/range(...), then map, filter, limit,
 * sorted, and forEach, count or collect(java.util.stream.Collector) at the end. A null source
 * gives an empty stream.
 */
public class Stream<T> {
	private final List<T> items;

	/**
	 * Takes the list as it is, without copying; every caller passes a list it has just built.
	 */
	private Stream(List<T> items) {
		this.items = items;
	}

	public static <T> Stream<T> of(Iterable<? extends T> source) {
		List<T> list = new ArrayList<>();
		if (source != null) for (T item : source) list.add(item);
		return new Stream<>(list);
	}

	@SafeVarargs
	public static <T> Stream<T> of(T... source) {
		return new Stream<>(source == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(source)));
	}

	/** The streams' items one after another. */
	@SafeVarargs
	public static <T> Stream<T> of(Stream<? extends T>... streams) {
		List<T> list = new ArrayList<>();
		for (Stream<? extends T> stream : streams) list.addAll(stream.items);
		return new Stream<>(list);
	}

	/** from to to, both included. */
	public static Stream<Long> range(long from, long to) {
		List<Long> list = new ArrayList<>();
		// Empty when from > to; range(3, 5) gives 3, 4, 5.
		for (long i = from; i <= to; i++) list.add(i);
		return new Stream<>(list);
	}

	public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
		List<R> list = new ArrayList<>(items.size());
		for (T item : items) list.add(mapper.apply(item));
		return new Stream<>(list);
	}

	public Stream<T> filter(Predicate<? super T> predicate) {
		List<T> list = new ArrayList<>();
		for (T item : items) if (predicate.apply(item)) list.add(item);
		return new Stream<>(list);
	}

	public Stream<T> limit(long max) {
		// max is clamped into 0..size before the int cast: limit(-1) gives an empty stream, and
		// limit(10) on three items gives all three.
		return new Stream<>(new ArrayList<>(items.subList(0, (int) Math.min(Math.max(max, 0), items.size()))));
	}

	public Stream<T> sorted(Comparator<? super T> comparator) {
		List<T> list = new ArrayList<>(items);
		// Collections.sort is stable, so equal items keep their order; a null comparator sorts by
		// natural order.
		Collections.sort(list, comparator);
		return new Stream<>(list);
	}

	public void forEach(Consumer<? super T> action) {
		for (T item : items) action.accept(item);
	}

	public long count() {
		return items.size();
	}

	public <A, R> R collect(Collector<? super T, A, R> collector) {
		// Runs the collector's supplier, accumulator and finisher by hand, so Collectors.toList()
		// gives a List of the items in their order.
		A container = collector.supplier().get();
		for (T item : items) collector.accumulator().accept(container, item);
		return collector.finisher().apply(container);
	}
}
