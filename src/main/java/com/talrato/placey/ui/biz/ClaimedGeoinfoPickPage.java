/*
 * Lets the user pick one GeoInfo from a searchable list and returns it to the fragment that opened
 * the page. PlaceAdapter holds the current selection, and each row shows its check button only
 * when it is the selected one. A click goes through selectGeoInfo, which updates the selection and
 * rebuilds the menu so Done changes colour. Search text swaps the adapter's items for matches from
 * geoInfos, or for all of them when cleared.
 */
package com.talrato.placey.ui.biz;

import java.util.stream.Collectors;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.google.common.collect.Lists;

import java.util.List;

import org.parceler.Parcels;

public class ClaimedGeoinfoPickPage extends LayerFragment {

    private static final String TAG = ClaimedGeoinfoPickPage.class.getSimpleName();
    /**
     * Produced once when the class loads; the opener matches the returned result against it.
     */
    public static final int REQUEST_CODE_PICK = com.talrato.app.util.RequestCode.generate();

    /** Opens the picker for a result (the picked GeoInfo, Parcels-wrapped under "data"), with placeId preselected. */
    public static void start(LayerFragment parent, String placeId) {
        Bundle args = new Bundle();
        args.putString("id", placeId);
        parent.startFragmentForResult(new ClaimedGeoinfoPickPage(), REQUEST_CODE_PICK, args);
    }

    @BindView(R.id.listViewGeoInfo) AppRecyclerView listView;

    /**
     * Master list that searches read from; the adapter starts with a copy of it.
     */
    private List<GeoInfo> geoInfos = Lists.newArrayList();

    /**
     * Used when the query becomes empty; clears the adapter and then refills it with the full
     * master list.
     */
    private void showAllGeoInfos() {
        PlaceAdapter adapter = (PlaceAdapter) listView.getAdapter();
        adapter.clearItems();
        adapter.replaceItems(geoInfos);
    }

    /**
     * Expects text already lower-cased by its callers; a row matches when its lower-cased name or
     * address contains it, e.g. "caf" matches "Blue Cafe".
     */
    private void filterGeoInfos(String text) {
        Logger.debug(TAG, "startSearch: " + text);
        PlaceAdapter adapter = (PlaceAdapter) listView.getAdapter();
        adapter.clearItems();
        adapter.replaceItems(Stream.of(geoInfos).filter((info) -> {
            return info.place.name.toLowerCase().contains(text) || info.place.address.toLowerCase().contains(text);
        }).collect(Collectors.toList()));
        // With no matches an empty GeoInfo is appended, which getItemViewType turns into the
        // no-result row when its id is empty.
        if (adapter.isItemListEmpty()) {
            adapter.appendItem(new GeoInfo());
        }
    }

    @Override
    public void onFragmentCreated(View view, Bundle sis) {
        super.onFragmentCreated(view, sis);

        // Lists.newArrayList copies geoInfos, so the adapter's own list can be cleared and
        // refilled without touching the master list.
        PlaceAdapter adapter = new PlaceAdapter(this, Lists.newArrayList(geoInfos));
        // Preselects the row whose place id equals the "id" argument set by start; if none
        // matches, selectedInfo stays null and Done stays inactive.
        if (getArguments().containsKey("id")) {
            String placeId = getArguments().getString("id");
            for (GeoInfo info: geoInfos) {
                if (info.place.id.equals(placeId)) {
                    adapter.selectedInfo = info;
                    break;
                }
            }
        }
        listView.setLayoutManager(new AppLinearLayoutManager(getContext()));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(adapter);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before inflating so each rebuild of the menu doesn't stack duplicate items.
        menu.clear();
        inflater.inflate(R.menu.geoinfo_selection, menu);

        MenuItem miDone = menu.findItem(R.id.menu_done);
        // Done's title takes the text_a40 colour while nothing is selected and purple once
        // something is; onOptionsItemSelected separately ignores Done without a selection.
        if (((PlaceAdapter) listView.getAdapter()).selectedInfo == null) {
            SpannableString ss = new SpannableString(getString(R.string.done));
            ss.setSpan(new ForegroundColorSpan(getColor2(R.color.text_a40)), 0, ss.length(), 0);
            miDone.setTitle(ss);
        } else {
            SpannableString ss = new SpannableString(getString(R.string.done));
            ss.setSpan(new ForegroundColorSpan(getColor2(R.color.purple)), 0, ss.length(), 0);
            miDone.setTitle(ss);
        }
        // Attaches a new SearchView as the search item's action view; the listener allows
        // expanding but returns false on collapse, which keeps the item from collapsing.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search)
            .setActionView(new SearchView(getContext()))
            .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return false;
                }
            })
        );
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debug(TAG, "onQueryTextChange:" + newText);
                // Empty text restores the full list, and a one-character query changes nothing,
                // e.g. typing "c" keeps the previous list while "ca" filters.
                if (TextUtils.isEmpty(newText)) {
                    showAllGeoInfos();
                } else if (newText.length() >= 2){
                    filterGeoInfos(newText.toLowerCase());
                }
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.debug(TAG, "onQueryTextSubmit:" + query);
                // Unlike typing, submitting filters on any non-empty query, even one character; an
                // empty submit returns false to leave it to default handling.
                if (!TextUtils.isEmpty(query)) {
                    filterGeoInfos(query.toLowerCase());
                    return true;
                }
                return false;
            }
        });

        // Reaches into the SearchView's internal views by their appcompat ids to restyle the text,
        // background and icons.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.BLACK);
        searchEditText.setHintTextColor(getColor2(R.color.text_a40));

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.ic_search_s);

        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(R.drawable.cancel_button);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PlaceAdapter adapter = (PlaceAdapter) listView.getAdapter();
        // Only finishes with a result when Done is tapped with a selection; every other case falls
        // through to the superclass.
        if (item.getItemId() == R.id.menu_done && adapter.selectedInfo != null) {
            Bundle data = new Bundle();
            data.putParcelable("data", Parcels.wrap(adapter.selectedInfo));
            finishFragment(Activity.RESULT_OK, data);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-clicking the selected item does nothing. Otherwise the old row is rebound to hide its
     * button, while the new row's button was already shown by onItemClicked. A negative pos, as
     * when the old selection isn't in the current list, skips the notify.
     */
    public void selectGeoInfo(GeoInfo info) {
        PlaceAdapter adapter = (PlaceAdapter) listView.getAdapter();
        if (info != adapter.selectedInfo) {
            int pos = adapter.indexOfItem(adapter.selectedInfo);
            adapter.selectedInfo = info;
            if (pos >= 0) {
                adapter.notifyItemChanged(pos);
            }
            refreshOptionsMenu();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.claimed_geoinfo_pick_page;
    }

    /**
     * Row for a place that has a post: a plain row plus the post's sticker thumbnail loaded into
     * icon.
     */
    static class StoryViewHolder extends PlaceViewHolder {
        public StoryViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(PlaceAdapter adapter, GeoInfo info) {
            super.bind(adapter, info);
            FeedUtils.loadStickerThumbnailSimple(adapter.getContext(), info.postMin.id, this.icon);
        }
    }

    static class PlaceViewHolder extends AppRecyclerView.ItemViewHolder {
        @BindView(R.id.imageview_icon) public ImageView icon;
        @BindView(R.id.text_name)  public TextView name;
        @BindView(R.id.textview_address)  public TextView address;
        @BindView(com.talrato.placey.R.id.button)  public ImageButton button;

        public PlaceViewHolder(View view) {
            super(view);

            // Each row gets a fixed 76dp height and the check button a 40dp square, overriding the
            // inflated layout's sizes.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = DisplayUtils.dpToPx(76f);
            view.setLayoutParams(params);

            button.setImageResource(R.drawable.select_chat_room_list);
            // INVISIBLE rather than GONE keeps the button's space, so rows don't shift when the
            // selection changes.
            button.setVisibility(View.INVISIBLE);
            params = button.getLayoutParams();
            params.width = params.height = DisplayUtils.dpToPx(40f);
            button.setLayoutParams(params);
        }

        public void bind(PlaceAdapter adapter, GeoInfo info) {
            name.setText(info.place.name);

            // Reset on every bind because holders are recycled, so an address is never left
            // truncated by earlier settings.
            address.setMaxLines(Integer.MAX_VALUE);
            address.setEllipsize(null);

            address.setText(info.place.address);
            address.setVisibility(TextUtils.isEmpty(info.place.address) ? View.GONE : View.VISIBLE);
            // Compared by reference, so only the exact object held in selectedInfo shows its
            // button.
            button.setVisibility(adapter.selectedInfo != info ? View.INVISIBLE : View.VISIBLE);
        }
    }

    static class PlaceAdapter extends AppRecyclerView.ObjectListAdapter<GeoInfo, AppRecyclerView.ItemViewHolder> {
        /**
         * Current pick, or null; read by the menu, the Done handler and each bind.
         */
        public GeoInfo selectedInfo;
        private final AppRecyclerView.OnItemClickListener itemClickListener = (view, position) -> onItemClicked(view, position);

        public PlaceAdapter(Fragment fragment, List<GeoInfo> items) {
            super(fragment, items);
        }

        private void onItemClicked(View view, int position) {
            // Shows the clicked row's button at once, before selectGeoInfo rebinds the old row.
            view.findViewById(com.talrato.placey.R.id.button).setVisibility(View.VISIBLE);
            ((ClaimedGeoinfoPickPage) getFragment()).selectGeoInfo(getItem(position));
        }

        @Override
        public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
            // No-result holders are plain ItemViewHolders, so they get no bind.
            if (holder instanceof PlaceViewHolder) {
                ((PlaceViewHolder) holder).bind(this, getItem(position));
            }
        }

        // 2: placeholder without id (no result), 1: place with a post, 0: plain place
        @Override
        public int getItemViewType(int position) {
            GeoInfo info = getItem(position);
            if (TextUtils.isEmpty(info.getId())) {
                return 2;
            } else {
                return info.hasPost() ? 1: 0;
            }
        }

        @Override
        public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                // the "no result" row is not clickable
                return new AppRecyclerView.ItemViewHolder(this.inflateView(parent, R.layout.search_no_result));
            }
            AppRecyclerView.ItemViewHolder holder;
            // Type 0 gets a plain place row; type 1, the only other type reaching here, gets the
            // story row with a thumbnail.
            if (viewType == 0) {
                holder = new PlaceViewHolder(this.inflateView(parent, R.layout.search_place_result));
            } else {
                holder = new StoryViewHolder(this.inflateView(parent, R.layout.search_place_story_result));
            }
            holder.setOnItemClickListener(itemClickListener);
            return holder;
        }
    }
}
