/*
 * Tracks cursor state for paged loading: a page size, a boundary value of type T, whether more
 * pages may follow, and a direction flag. After a page arrives, updateBoundary takes the key from
 * the first item when paging toward newer entries and from the last item otherwise, stores it, and
 * recomputes hasMore from the item count. The header and footer key strings default to "start" and
 * "end" and are only stored and returned. reset() clears the boundary and re-enables loading.
 */
package com.talrato.sdk;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import java.util.List;

public class Pagination<T> {

	static final String TAG = "Pagination";
	/**
	 * Starts true so that the first load is allowed before any page has been seen.
	 */
	private boolean moreAvailable = true;
	private String headerKey = "start";
	private String footerKey = "end";

    boolean forNewer;
	int pageSize;
    T value;

	private Pagination(int size) {
		pageSize = size;
	}

    private Pagination(int size, boolean forNewer) {
		pageSize = size;
		this.forNewer = forNewer;
	}

	public static <T> Pagination<T> create(int size) {
		return new Pagination<T>(size);
	}

	public static <T> Pagination<T> create(int size, boolean forNewer) {
		return new Pagination<T>(size, forNewer);
	}

	public static <T> Pagination<T> create(int size, String headerKey, String footerKey) {
		return new Pagination<T>(size).setHeaderKey(headerKey).setFooterKey(footerKey);
	}
	
	public static <T> Pagination<T> create(int size, String key) {
		return create(size, key, key);
	}

	public String footerKey() {
		return footerKey;
	}
	
	public T get() {
		return value;
	}

	public T get(T fallback) {
		return (value != null) ? value : fallback;
	}

	public boolean hasMore() {
		return moreAvailable;
	}
	
	public String headerKey() {
		return headerKey;
	}

    /**
     * A full page means more may follow. With pageSize 20, 20 items leave hasMore true and 19 set
     * it false. A pageSize of 0 keeps it true for any count.
     */
    public Pagination<T> invalidateHasMore(int size) {
        moreAvailable = size >= pageSize;
        return this;
    }

    public boolean isForNewer() {
		return forNewer;
	}
	
	public Pagination<T> reset() {
		value = null;
		moreAvailable = true;
		return this;
	}
	
	public Pagination<T> set(T obj) {
		value = obj;
		return this;
	}
	
	public Pagination<T> setFooterKey(String key) {
		footerKey = key;
		return this;
	}

    public Pagination<T> setHasMore(boolean v) {
		moreAvailable = v;
		return this;
	}

	public Pagination<T> setHeaderKey(String key) {
		headerKey = key;
		return this;
	}

	public Pagination<T> setSize(int s) {
		pageSize = s;
		return this;
	}
	
	public int size() {
		return pageSize;
	}

	public String toString() {
		return MoreObjects.toStringHelper(this).
                add("size", pageSize).add("value", value).add("has_more", moreAvailable).add("for_newer", forNewer)
                .toString();
	}

    /**
     * objs must not be empty, because compute reads index 0 or itemCount() - 1; an empty list
     * throws IndexOutOfBoundsException before hasMore is updated.
     */
    public <S> Pagination<T> updateBoundary(List<S> objs, Function<S, T> keyFn) {
        applyBoundary(new BoundaryUpdater<S, T>(objs, keyFn) {
            @Override
            public T compute(Pagination<T> pagination, List<S> objs, Function<S, T> keyFn) {
                // forNewer here is the enclosing Pagination's field, not the pagination argument.
                // For items [a, b, c] this yields key(a) when forNewer is set and key(c)
                // otherwise.
                return forNewer ? keyFn.apply(objs.get(0)) : keyFn.apply(objs.get(itemCount() - 1));
            }
        });
        return this;
    }

    private <S> void applyBoundary(BoundaryUpdater<S, T> updater) {
		updater.applyTo(this);
	}

	abstract static class BoundaryUpdater<S, T> {
        private final List<S> items;
        private final Function<S, T> mapper;

        protected BoundaryUpdater(List<S> items, Function<S, T> mapper) {
			this.items = items;
			this.mapper = mapper;
		}

		public int itemCount() {
			return items.size();
		}

		public void applyTo(Pagination<T> pagination) {
			T value = compute(pagination, items, mapper);
			// A null key keeps the previous boundary, but hasMore is still recomputed from the
			// item count.
			if(value != null) pagination.value = value;
			pagination.invalidateHasMore(itemCount());
		}
		
		public abstract T compute(Pagination<T> pagination, List<S> objs, Function<S, T> keyFn); 
	}
}
