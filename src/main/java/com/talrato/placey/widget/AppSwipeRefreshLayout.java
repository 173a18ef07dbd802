/*
 * SwipeRefreshLayout that adds load-more paging to a RecyclerView. On each measure and layout it
 * looks for its target: a set candidate, or else the first RecyclerView child. It wraps the
 * target's adapter in a FooterAdapter when needed and listens to the target's scrolls. Scrolling
 * forward near the end calls setLoading(true), which shows the footer after a short delay and
 * calls the OnLoadListener. No further load can start until setLoading(false) or reset clears the
 * flag.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrato.app.log.Logger;
import com.talrato.placey.widget.AppRecyclerView.FooterAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppSwipeRefreshLayout extends SwipeRefreshLayout {
    static final String TAG = AppSwipeRefreshLayout.class.getSimpleName();
    private RecyclerView target;
    private RecyclerView targetCandidate;
    private FooterAdapter<?> adapter;
    /**
     * Because setLoading uses compareAndSet, only a real change of this flag shows or hides the
     * footer or calls the load listener.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Marks from the last triggered load. Another load needs both a later first visible position
     * and a larger item count; reset zeros them.
     */
    private int lastFirstVisible;
    private int lastItemCount;
    private OnLoadListener loadListener;
    /**
     * While this is false, setLoading does nothing, not even clearing the flag. For that reason
     * setLoadEnabled(false) ends a load before clearing this.
     */
    private boolean loadEnabled = true;
    private int visibleThreshold = 10;

    private void setAdapterLoading(boolean loading) {
        if (adapter != null) {
            adapter.setFooterVisible(loading);
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so grids are handled; other managers
            // never trigger a load.
            if (!(mgr instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager manager = (LinearLayoutManager) mgr;
            // if scrolling forward
            if ((manager.getOrientation() == RecyclerView.VERTICAL ? dy : dx) > 0) {
                int totalItemCount = mgr.getItemCount();
                int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
                int visibleItemCount = recyclerView.getChildCount();
                maybeLoadMore(firstVisibleItemPosition, visibleItemCount, totalItemCount, visibleThreshold);
            }
        }

        void maybeLoadMore(int firstVisibleItemPosition, int visibleItemCount, int totalItemCount, final int threshold) {
            // For example, 50 items, 8 children, first visible 32 and threshold 10 give 50 - 8 =
            // 42 <= 32 + 10. A load then starts if nothing is loading and both marks are exceeded.
            boolean appearLoadingSoon = totalItemCount - visibleItemCount <= firstVisibleItemPosition + threshold;
            if (appearLoadingSoon && !loading.get() && firstVisibleItemPosition > lastFirstVisible && totalItemCount > lastItemCount) {
                lastFirstVisible = firstVisibleItemPosition;
                lastItemCount = totalItemCount;
                setLoading(true);
            }
        }
    };

    /**
     * Runs on every measure and layout but stops once a target is set. Only direct children are
     * scanned and the first RecyclerView wins; if there is none, the search is retried on the next
     * pass.
     */
    private void findTargetView() {
        if (target != null) {
            return;
        }

        if (targetCandidate == null) {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child instanceof RecyclerView) {
                    this.setTarget((RecyclerView) child);
                    break;
                }
            }
        } else {
            setTarget(targetCandidate);
        }
    }

    private void setTarget(RecyclerView view) {
        target = view;
        target.addOnScrollListener(scrollListener);

        RecyclerView.Adapter<?> targetAdapter = target.getAdapter();
        if (targetAdapter instanceof FooterAdapter) {
            adapter = (FooterAdapter) targetAdapter; // if the target is pre-wired with its footer adapter, use it directly
        } else {
            adapter = createAdapter(targetAdapter);
            target.setAdapter(adapter);
        }
        // Taken once, from the wrapped adapter, so the observer below acts only when that list was
        // empty at attach time. It acts at most once, and a failed unregister is logged rather
        // than thrown.
        final int initialCount = adapter.getWrappedAdapter().getItemCount();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // first items arriving in an initially empty list: stop observing and scroll to the top
                if (itemCount > 0 && initialCount == 0) {
                    try {
                        adapter.unregisterAdapterDataObserver(this);
                    } catch (IllegalStateException e) {
                        Logger.e(TAG, e.toString(), e);
                    }
                    target.scrollToPosition(0);
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = this.target.getLayoutManager();
        // footer items span the whole row
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridMgr = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup spanLookup = gridMgr.getSpanSizeLookup();
            // Wraps the manager's existing lookup so its spans still apply. A position whose view
            // type is Integer.MAX_VALUE takes every column, for example 2 of 2.
            gridMgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == Integer.MAX_VALUE ? gridMgr.getSpanCount() : spanLookup.getSpanSize(position);
                }
            });
        }
    }

    /**
     * Removes the scroll listener and drops the references. The wrapping adapter, span lookup and
     * load marks stay as they were, and the next measure or layout picks a target again.
     */
    public void clearTarget() {
        if (target != null) {
            target.removeOnScrollListener(scrollListener);
            target = null;
            adapter = null;
        }
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Hook that subclasses override to supply a different footer adapter.
     */
    protected FooterAdapter<?> createAdapter(RecyclerView.Adapter<?> targetAdapter) {
        return FooterAdapter.wrap(getContext(), (RecyclerView.Adapter) targetAdapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
        findTargetView();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        findTargetView();
    }

    /**
     * Zeroing the marks lets the next scroll near the end start a load even when the list is now
     * shorter, as after a refresh.
     */
    public void reset() {
        this.lastFirstVisible = 0;
        this.lastItemCount = 0;
        setLoading(false);
    }

    public void setLoadEnabled(boolean enabled) {
        Logger.debug(TAG, "setLoadEnabled: " + enabled);
        if (!enabled) {
            setLoading(false);
        }
        this.loadEnabled = enabled;
    }

    /**
     * compareAndSet(!loading, loading) succeeds only if the flag changes, so a second
     * setLoading(true) does nothing and onLoad runs once per load. The footer update is posted 100
     * ms later with the value captured. onLoad runs at once, and only when starting.
     */
    public void setLoading(boolean loading) {
        Logger.debug(TAG, "setLoading { loading: " + loading + ", enabled: " + loadEnabled + ", lock: " + this.loading.get() + " }");
        if (loadEnabled && this.loading.compareAndSet(!loading, loading)) {
            // Makes sure the adapter exists when this is called before the first layout.
            findTargetView();

            if (adapter != null) {
                postDelayed(() -> setAdapterLoading(loading), 100);
            }

            if (loadListener != null && loading) {
                loadListener.onLoad();
            }
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setTargetCandidate(RecyclerView candidate) {
        this.targetCandidate = candidate;
    }

    // Start loading before displaying the last # items.
    public void setVisibleThreadshold(int threadshold) {
        this.visibleThreshold = threadshold;
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public AppSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public AppSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
