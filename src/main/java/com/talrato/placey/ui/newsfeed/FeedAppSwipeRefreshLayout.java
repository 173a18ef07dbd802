/*
 * Swipe-refresh layout for the news feed whose list adapter gets a loading footer. createAdapter
 * wraps the adapter it receives in LoadingAdapter. LoadingAdapter reports exactly one footer row
 * and names newsfeed_info_loading as the layout for it; the rest of its behaviour comes from
 * AppRecyclerView.LoadingWaveAdapter.
 */
package com.talrato.placey.ui.newsfeed;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class FeedAppSwipeRefreshLayout extends AppSwipeRefreshLayout {
    public FeedAppSwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FeedAppSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * Passes this layout's context along with the content adapter to the wrapper it returns.
     */
    @Override
    protected AppRecyclerView.FooterAdapter createAdapter(RecyclerView.Adapter<?> adapter) {
        return new LoadingAdapter<>(getContext(), adapter);
    }

    static class LoadingAdapter<VH extends RecyclerView.ViewHolder> extends AppRecyclerView.LoadingWaveAdapter<VH>  {
        LoadingAdapter(Context context, RecyclerView.Adapter<VH> adapter) {
            super(context, adapter);
        }

        @Override
        public int getFooterCount() {
            return 1;
        }

        @Override
        public int getLoadingLayoutId() {
            return com.talrato.placey.R.layout.newsfeed_info_loading;
        }

    }
}
