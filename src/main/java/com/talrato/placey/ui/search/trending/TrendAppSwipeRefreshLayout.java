/*
 * Swaps the default load-more footer of AppSwipeRefreshLayout for one drawn with a grid loading
 * layout, used by the trending search list.
 */
package com.talrato.placey.ui.search.trending;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class TrendAppSwipeRefreshLayout extends AppSwipeRefreshLayout {
    public TrendAppSwipeRefreshLayout(Context context) {
        super(context);
    }

    public TrendAppSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The base layout calls this only when the found RecyclerView's adapter is not already a
     * FooterAdapter. The result is set on that view, and setLoading then drives its footer
     * visibility.
     */
    @Override
    protected AppRecyclerView.FooterAdapter<?> createAdapter(RecyclerView.Adapter<?> wrapped) {
        return new LoadingGridAdapter(getContext(), wrapped);
    }

    static class LoadingGridAdapter<VH extends RecyclerView.ViewHolder> extends AppRecyclerView.LoadingWaveAdapter<VH> {
        LoadingGridAdapter(Context context, RecyclerView.Adapter<VH> adapter) {
            super(context, adapter);
        }

        @Override
        public int getLoadingLayoutId() {
            return com.talrato.placey.R.layout.loading_item_grid_2;
        }

        @Override
        public int getFooterCount() {
            return 1;
        }
    }
}
