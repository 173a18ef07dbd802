/*
 * Drives a place picker list in which each item is a Pair: first holds the row type and second
 * holds the place data. The types are a loading spinner (4096), a search box (4097), an
 * attribution image (4099), a no-results message (4100), and place rows for any other type. The
 * first four non-place rows are built in code. Place rows show an icon, name, address, a selected
 * mark, the distance from the current location, a gift or bonus badge, and a count of nearby
 * users. Search box events go to an outer SearchEditText.SearchListener. Place clicks go to a
 * PlaceClickListener. The search text lives in query, and setQuery redraws the search row from it.
 */
package com.talrato.placey.ui.checkin;

import com.talrato.app.stream.Stream;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.util.GeoUtils;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.model.poi.PopIn;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.AppRecyclerView.ObjectListAdapter;
import com.talrato.placey.widget.AppRecyclerView.ItemViewHolder;
import com.talrato.placey.widget.SearchEditText;

import java.util.List;

public class CheckInPlaceAdapter extends ObjectListAdapter<Pair<Integer, GeoInfo>,ItemViewHolder> {

    /**
     * Supplies selectedGeo, which decides whether a place row shows its selected mark.
     */
    private CheckInPlaceView placeView;
    /**
     * Starts empty, so the first bind shows an empty box with the clear icon hidden.
     */
    private String query = "";
    private PlaceClickListener placeClickListener;
    private SearchEditText.SearchListener searchListener;

    public CheckInPlaceAdapter(Fragment fragment, CheckInPlaceView placeView, List<Pair<Integer, GeoInfo>> list) {
        super(fragment, list);

        this.placeView = placeView;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is taken directly from the pair's first value, so whoever builds the list
        // chooses each row's holder.
        return getItem(position).first;
    }

    // true when the list holds no place entries (type 4098)
    public boolean isSearchEmpty() {
        return Stream.of(getItems()).filter(item -> 4098 == item.first).count() == 0L;
    }

    public View createView(ViewGroup parent, int i) {
        // The layout is inflated with the parent's context.
        return inflateLayout(parent.getContext(), parent, i);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case 4096: { // loading indicator
                final ItemViewHolder holder;
                // The 24 dp spinner is centered inside a full-width container that adds vertical
                // padding.
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(24f), DisplayUtils.dpToPx(24f));
                p.gravity = Gravity.CENTER;

                ProgressBar progress = new ProgressBar(getContext());
                progress.setLayoutParams(p);
                progress.setIndeterminate(true);
                holder = new ItemViewHolder(wrapWithPadding(progress));
                return holder;
            }
            case 4099: { // "powered by Google" attribution
                final ItemViewHolder holder;
                // The attribution image is 144 × 50 dp and centered.
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(144f), DisplayUtils.dpToPx(50f));
                p.gravity = Gravity.CENTER;

                ImageView img = new ImageView(getContext());
                img.setLayoutParams(p);
                img.setImageResource(R.drawable.powered_by_google_on_white);
                holder = new ItemViewHolder(wrapWithPadding(img));
                return holder;
            }
            case 4100: { // no matching results
                final ItemViewHolder holder;
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                p.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

                TextView title = new TextView(getContext());
                title.setLayoutParams(p);
                // This 16 dp inner padding is added on top of the container's 16 dp top and bottom
                // padding.
                title.setPadding(DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(16f), DisplayUtils.dpToPx(16f));
                title.setTextSize(14f);
                title.setTextColor(Color.BLACK);
                title.setText(R.string.no_matching_results);

                holder = new ItemViewHolder(wrapWithPadding(title));
                return holder;
            }
            case 4097: { // search box
                final SearchViewHolder holder = new SearchViewHolder(createView(parent, R.layout.checkin_place_search));
                // The clear button hides itself, empties the box, and then reports onClear to the
                // outer listener.
                holder.clearImageView.setOnClickListener(view -> {
                    view.setVisibility(View.INVISIBLE);
                    holder.searchEditText.setText("");
                    if (searchListener != null) {
                        searchListener.onClear();
                    }
                });
                // Focus, text and submit events are forwarded to searchListener, each guarded
                // because it may be null. This inner onClear is empty, so only the clear button
                // reports clears outward.
                holder.searchEditText.setOnEditTextChangedListener(new SearchEditText.SearchListener() {
                    @Override
                    public void onFocusChanged(boolean hasFocus) {
                        if (searchListener != null) {
                            searchListener.onFocusChanged(hasFocus);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The clear icon is visible only while the box has text.
                        holder.clearImageView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);

                        if (searchListener != null) {
                            searchListener.afterTextChanged(s);
                        }
                    }

                    @Override
                    public void onQuerySubmit(String query) {
                        if (searchListener != null) {
                            searchListener.onQuerySubmit(query);
                        }
                    }

                    @Override
                    public void onClear() {

                    }
                });
                return holder;
            }
            default: {
                final ItemViewHolder holder = new CheckInPlaceHolder(createView(parent,R.layout.checkin_place_item_view));
                // The pair is looked up by position when the click happens. Pairs without a
                // GeoInfo are ignored.
                holder.setOnItemClickListener((view, pos) -> {
                    Pair<Integer, GeoInfo> pair = getItem(pos);
                    if (placeClickListener != null && pair.second != null) {
                        placeClickListener.onPlaceClick(pair);
                    }
                });
                return holder;
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (holder instanceof SearchViewHolder) {
            SearchViewHolder h = (SearchViewHolder)holder;

            // Rebinding writes the stored query into the box. setQuery relies on this to update
            // the visible text.
            h.searchEditText.setText(query);
            h.clearImageView.setVisibility(TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
        } else if (holder instanceof CheckInPlaceHolder) {
            ((CheckInPlaceHolder)holder).bind(this, getItem(position));
        }
    }

    private FrameLayout wrapWithPadding(View view) {
        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Full width, height wrapping the content, and 16 dp padding above and below.
        container.setPadding(0, DisplayUtils.dpToPx(16f), 0, DisplayUtils.dpToPx(16f));
        container.addView(view);
        return container;
    }

    public void setQuery(String query) {
        this.query = query;

        // Only the first search row is refreshed. For example, with the search row at 0,
        // notifyItemChanged(0) makes onBindViewHolder copy the new query into the box. With no
        // search row, the query is only stored.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (4097 == getItem(i).first) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setPlaceClickListener(PlaceClickListener listener) {
        this.placeClickListener = listener;
    }

    public void setSearchListener(SearchEditText.SearchListener listener) {
        this.searchListener = listener;
    }

    public interface PlaceClickListener {
        void onPlaceClick(Pair<Integer, GeoInfo> place);
    }

    static class SearchViewHolder extends ItemViewHolder {
        @BindView(R.id.search_edittext)
        SearchEditText searchEditText;
        @BindView(R.id.iv_clear)
        ImageView clearImageView;

        SearchViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class CheckInPlaceHolder extends ItemViewHolder {
        @BindView(R.id.iv_thumbnail)
        ImageView thumbnailImage;
        @BindView(R.id.iv_selected)
        ImageView selectedImage;
        @BindView(R.id.tv_checkin_name)
        TextView checkInNameTextView;
        @BindView(R.id.tv_checkin_address)
        TextView checkInAddressText;
        @BindView(R.id.tv_distance)
        TextView distanceTextView;
        @BindView(R.id.iv_popin_icon)
            ImageView popInIconImageView;
        @BindView(R.id.tv_popin_status)
            TextView popInStatusTextView;
        @BindView(R.id.tv_nearby)
        TextView nearbyTextView;

        CheckInPlaceHolder(View itemView) {
            super(itemView);
        }

        public void bind(CheckInPlaceAdapter adapter, Pair<Integer, GeoInfo> pair) {
            GeoInfo geo = pair.second;
            // Place.getIcon returns a drawable id for the place type. A value of 0 or less falls
            // back to poi_icon_3.
            int type = Place.getIcon(adapter.getContext(), geo.place.type);
            thumbnailImage.setImageResource(type > 0 ? type : R.drawable.poi_icon_3);
            checkInNameTextView.setText(geo.place.name);
            checkInAddressText.setText(geo.place.address);
            // INVISIBLE rather than GONE keeps the mark's space, so unselected rows keep the same
            // layout.
            selectedImage.setVisibility(geo.equals(adapter.placeView.selectedGeo) ? View.VISIBLE : View.INVISIBLE);

            // This is the straight-line distance from the location service's current position to
            // the place, formatted as text.
            double d = GeoUtils.distanceBetween(LocationService.getService(adapter.getContext()).getCurrentLatLng(), geo.getPosition());
            distanceTextView.setText(TextDecorator.formatDistance(d));

            // The badge's whole parent group is shown or hidden together.
            ViewGroup parent = (ViewGroup) popInIconImageView.getParent();
            if (geo.hasPopIn()) {
                parent.setVisibility(View.VISIBLE);

                // The type "g" shows the gift badge, and any other type shows the bonus badge.
                if ("g".equals(geo.popIn.type)) {
                    showGiftStatus(adapter.getContext(), geo.popIn);
                } else {
                    showPopInBonus(adapter.getContext(), geo.popIn);
                }
            } else {
                parent.setVisibility(View.GONE);
            }

            // The compact-formatted count appears only when it is above zero.
            if (geo.stats.users > 0) {
                nearbyTextView.setVisibility(View.VISIBLE);
                nearbyTextView.setText(TextDecorator.formatCompactNumber(geo.stats.users));
            } else {
                nearbyTextView.setVisibility(View.GONE);
            }
        }

        void showGiftStatus(Context context, PopIn popIn) {
            ViewGroup.LayoutParams params = popInIconImageView.getLayoutParams();
            // Each badge sets its own icon size (20 dp for the gift, 16 dp for the bonus). A
            // reused holder can switch between the two badges, so a size left over from the other
            // one would otherwise remain.
            params.width = params.height = DisplayUtils.dpToPx(20f);
            popInIconImageView.setLayoutParams(params);
            popInIconImageView.setImageResource(R.drawable.gift_40);

            popInStatusTextView.setTextColor(Color.parseColor("#18d3ce"));
            popInStatusTextView.setText(R.string.gift);
        }

        void showPopInBonus(Context context, PopIn popIn) {
            ViewGroup.LayoutParams params = popInIconImageView.getLayoutParams();
            params.width = params.height = DisplayUtils.dpToPx(16f);
            popInIconImageView.setLayoutParams(params);
            popInIconImageView.setImageResource(R.drawable.popin_icon_16);

            popInStatusTextView.setTextColor(Color.parseColor("#f5a623"));
            popInStatusTextView.setText(R.string.popin_bonus);
        }
    }
}
