package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.widget.AppRecyclerView;

import java.util.List;

/**
 * The claimed places of a business account (ClaimedPlaceManagementPage): one row per place with its
 * name and address, a save toggle and an unclaim action. A place without an id (the page puts one
 * first when not opened from the profile settings) is the "add a place" row; a null entry is the
 * "no results" row of a search.
 */
public class PlaceListAdapter extends AppRecyclerView.ObjectListAdapter<GeoInfo, AppRecyclerView.ItemViewHolder> {

    public interface OnItemActionListener {
        void onPoiClick(GeoInfo geoInfo);

        void onUnclaimClick(GeoInfo geoInfo);

        void onSaveClick(ImageView imageView, GeoInfo geoInfo);

        void onAddPlaceClick();
    }

    static class PlaceViewHolder extends AppRecyclerView.ItemViewHolder {
        final TextView name;
        final TextView address;
        final ImageView save;
        final TextView unclaim;

        PlaceViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.place_name_text);
            address = view.findViewById(R.id.place_address_text);
            save = view.findViewById(R.id.place_save_icon);
            unclaim = view.findViewById(R.id.place_unclaim_text);
        }
    }

    private final boolean fromProfileSetting;
    private final User user;
    private OnItemActionListener listener;

    public PlaceListAdapter(LayerFragment fragment, boolean fromProfileSetting, User user, List<GeoInfo> places) {
        super(fragment, places);
        this.fromProfileSetting = fromProfileSetting;
        this.user = user;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public boolean removeItem(GeoInfo geoInfo) {
        int index = indexOfItem(geoInfo);
        if (index >= 0) {
            getItems().remove(index);
            notifyItemRemoved(index);
        }
        return index >= 0;
    }

    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceViewHolder(inflateView(parent, R.layout.claimed_place_item));
    }

    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
        PlaceViewHolder h = (PlaceViewHolder) holder;
        GeoInfo geoInfo = getItem(position);
        boolean noResult = geoInfo == null;
        boolean addRow = !noResult && (geoInfo.place == null || geoInfo.place.id == null || geoInfo.place.id.isEmpty());
        if (noResult) {
            h.name.setText(R.string.no_results);
            h.address.setText("");
        } else if (addRow) {
            h.name.setText(headerLabel);
            h.address.setText("");
        } else {
            h.name.setText(geoInfo.place.name);
            h.address.setText(geoInfo.place.address);
        }
        boolean placeRow = !noResult && !addRow;
        h.save.setVisibility(placeRow && !fromProfileSetting ? View.VISIBLE : View.GONE);
        h.unclaim.setVisibility(placeRow && user != null && user.isMe() ? View.VISIBLE : View.GONE);
        h.itemView.setOnClickListener(v -> {
            if (listener == null || noResult) return;
            if (addRow) listener.onAddPlaceClick();
            else listener.onPoiClick(geoInfo);
        });
        h.save.setOnClickListener(v -> {
            if (listener != null) listener.onSaveClick(h.save, geoInfo);
        });
        h.unclaim.setOnClickListener(v -> {
            if (listener != null) listener.onUnclaimClick(geoInfo);
        });
    }

    /** The first row's label: "add a place" unless the page's first row does another job (the biz page's "show on map"). */
    private int headerLabel = R.string.claim_place_by_clicking;

    public void setHeaderLabel(int label) {
        headerLabel = label;
    }
}
