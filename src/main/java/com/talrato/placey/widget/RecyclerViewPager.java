/*
 * Turns a RecyclerView into a horizontal pager. A horizontal AppLinearLayoutManager with a
 * PagerSnapHelper makes scrolls settle on one item. The rvp_a_pagePadding attribute is handed to a
 * PagerAdapter, which sizes each page from the display width minus that padding on both sides.
 * Item views need a ViewGroup with id root_layout, whose width and padding applyPageTransform
 * rewrites for each position.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.talrato.placey.R;
import com.talrato.placey.base.ViewFragment;

import java.util.List;

public class RecyclerViewPager extends AppRecyclerView {

    private int pagePadding;

    public RecyclerViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * pagePadding comes from the rvp_a_pagePadding attribute and stays 0 when no attributes are given.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecyclerViewPager, 0, 0);
            pagePadding = (int) a.getDimension(R.styleable.RecyclerViewPager_rvp_a_pagePadding, 0);
            a.recycle();
        }
        // This replaces any layout manager the superclass set.
        setLayoutManager(new AppLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(this);
    }

    /**
     * The padding is set before computePageWidth because the width is derived from it. Any other
     * adapter type is rejected with an exception.
     */
    public void setAdapter(AppRecyclerView.ObjectListAdapter adapter) {
        if (PagerAdapter.class.isInstance(adapter)) {
            PagerAdapter mAdapter = (PagerAdapter) adapter;
            mAdapter.setPagePadding(pagePadding);
            mAdapter.computePageWidth();
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("Only MetalAdapter is allowed here");
        }
    }

    public static abstract class PagerAdapter<T, VH extends PagerViewHolder> extends AppRecyclerView.ObjectListAdapter<T, VH> {

        private int pagePadding;
        private int pageWidth;
        private DisplayMetrics displayMetrics;

        public PagerAdapter(ViewFragment parent, List<T> objects, DisplayMetrics displayMetrics) {
            super(parent.getContext(), objects);
            this.displayMetrics = displayMetrics;
        }

        /**
         * Every page is pageWidth + pagePadding wide, and only the inner padding differs. The
         * first page gets the padding on the left, the last page on the right and middle pages get
         * none; with a single item, the first branch wins. Example: widthPixels 1080 and padding
         * 48 give a pageWidth of 984 and a root layout 1032 wide. The existing height is kept, but
         * the layout params are replaced by plain ViewGroup.LayoutParams.
         */
        public void applyPageTransform(VH holder, int position) {
            int rootLayoutWidth = pageWidth;
            if (position == 0) {
                rootLayoutWidth += pagePadding;
                holder.rootLayout.setPadding(pagePadding, 0, 0, 0);
            } else if (position == getItemCount() - 1) {
                rootLayoutWidth += pagePadding;
                holder.rootLayout.setPadding(0, 0, pagePadding, 0);
            } else {
                rootLayoutWidth += pagePadding;
                holder.rootLayout.setPadding(0, 0, 0, 0);
            }
            int rootLayoutHeight = holder.rootLayout.getLayoutParams().height;
            holder.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(rootLayoutWidth, rootLayoutHeight));
        }

        void setPagePadding(int pagePadding) {
            this.pagePadding = pagePadding;
        }

        void computePageWidth() {
            // This uses the DisplayMetrics passed to the constructor, not the RecyclerView's
            // measured width.
            this.pageWidth = displayMetrics.widthPixels - pagePadding * 2;
        }
    }

    public static abstract class PagerViewHolder extends ItemViewHolder {
        ViewGroup rootLayout;

        public PagerViewHolder(View view) {
            super(view);
            rootLayout = (ViewGroup) view.findViewById(R.id.root_layout);
        }
    }
}
