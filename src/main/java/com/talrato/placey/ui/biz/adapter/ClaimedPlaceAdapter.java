/*
 * Each row comes from claimed_place_item. A tap looks up the entry at that position and hands it
 * to the listener set through setOnPlaceSelectedListener. The whole list is then redrawn, so each
 * row's highlight, bound from its entry's isSelected, reflects whatever the listener changed.
 */
package com.talrato.placey.ui.biz.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrato.app.function.Consumer;
import com.talrato.placey.R;
import com.talrato.placey.model.UserClaimedPlace;
import com.talrato.placey.widget.AppRecyclerView;

import java.util.List;

/**
 * The insights page's place list: one row per claimed place (or the user's own profile when the
 * entry has no claimed place); a tap hands the entry to the place-selected listener.
 */
public class ClaimedPlaceAdapter extends AppRecyclerView.ObjectListAdapter<UserClaimedPlace, AppRecyclerView.ItemViewHolder> {
    private Consumer<UserClaimedPlace> onPlaceSelectedListener;

    public ClaimedPlaceAdapter(Fragment fragment, List<UserClaimedPlace> items) {
        super(fragment, items);
    }

    public void setOnPlaceSelectedListener(Consumer<UserClaimedPlace> listener) {
        this.onPlaceSelectedListener = listener;
    }

    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppRecyclerView.ItemViewHolder holder = new AppRecyclerView.ItemViewHolder(inflateView(parent, R.layout.claimed_place_item));
        holder.setOnItemClickListener((view, position) -> {
            // Taps are dropped when no listener is set, or when the position is negative or past
            // the end of the list.
            if (onPlaceSelectedListener != null && position >= 0 && position < getItemCount()) {
                onPlaceSelectedListener.accept(getItem(position));
                // Every row is rebound, not just the tapped one, so a row highlighted before can
                // lose its highlight too.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        UserClaimedPlace item = getItem(position);
        TextView name = holder.itemView.findViewById(R.id.place_name_text);
        TextView address = holder.itemView.findViewById(R.id.place_address_text);
        // An entry without a claimed place shows the fixed profile label and the user's name, or
        // an empty line when there is no user.
        if (item.getClaimedPlace() != null) {
            name.setText(item.getClaimedPlace().place.name);
            address.setText(item.getClaimedPlace().place.address);
        } else {
            name.setText(R.string.insights_your_profile);
            address.setText(item.getUser() != null ? item.getUser().name : "");
        }
        // Set on every bind because holders are reused, so a recycled row doesn't keep the
        // previous entry's highlight.
        holder.itemView.setSelected(item.isSelected());
    }
}
