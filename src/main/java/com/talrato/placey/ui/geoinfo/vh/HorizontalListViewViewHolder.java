/*
 * Sets up a row that shows a title above a horizontally scrolling list. The constructor gives the
 * list a left-to-right layout manager, a default item animator and fixed spacing between items.
 * The list's adapter and the title's text are set elsewhere.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.ui.geoinfo.GeoinfoAdapter;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;

public class HorizontalListViewViewHolder extends BindableViewHolder {

    @BindView(R.id.list) public RecyclerView listView;
    @BindView(R.id.textview_title) TextView title;

    public HorizontalListViewViewHolder(GeoinfoAdapter adapter, ViewGroup parent, View view) {
        super(adapter, parent, view);

        listView.setLayoutManager(new AppLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        listView.setItemAnimator(new DefaultItemAnimator());
        // 10 dp is converted to pixels for the current screen density and used as the gap between
        // items.
        int spacing = DisplayUtils.dpToPx(10.0F);
        listView.addItemDecoration(new AppRecyclerView.SpacingItemDecoration(spacing));
    }
}
