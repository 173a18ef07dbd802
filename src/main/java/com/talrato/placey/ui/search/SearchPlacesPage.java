/*
 * Searches places and shows them as one group in a list, with a trailing placeholder row that
 * opens a page for submitting a new place. search() resets paging for a new or user-driven query
 * and runs the data source. fetchResults first replays a cached response and then calls
 * RecommendApi.search, and both pass through updateAdapter, which orders and caps the list before
 * results are posted to the handler. Recent picks are kept as JSON in the result tracker under the
 * page key, capped at two, and refreshed at most once per page instance through Geo.infos. Clicks
 * are routed by position, place id and type to a map, admin-area map or posts page.
 */
package com.talrato.placey.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.base.DataCache;
import com.talrato.app.core.store.ResultTracker;
import com.talrato.app.function.Consumer;
import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import com.talrato.app.util.RequestCode;
import com.talrato.app.util.json.JSONs;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.model.search.SearchHashtagsResult;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.common.search.SearchPage;
import com.talrato.placey.ui.poieditor.AddPoiPage;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.GeoUtils;
import com.talrato.placey.widget.dialog.ConfirmDialog;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.Geo;
import com.talrato.sdk.api.RecommendApi;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.parceler.Parcels;

public class SearchPlacesPage extends SearchPage<GeoInfo> implements PostCubePresenter.OnPostActionListener {
    /**
     * Generated once when the class loads and handed to AddPoiPage.launch, so the launched page
     * reports back under this page's code.
     */
    public final static int requestCode = RequestCode.generate();
    private final static String TAG = SearchPlacesPage.class.getSimpleName();

    /**
     * Shared by the data source and updateAdapter: search() resets it for a new or user-driven
     * query, and updateAdapter advances it by the number of results it keeps.
     */
    private final Pagination<Integer> offsetPagination = Pagination.create(30, "offset");

    @Override
    protected void onResultClick(View view, int position, GeoInfo data) {
        super.onResultClick(view, position, data);
        // Only counted when query text is present, so picks made from an empty query are not
        // logged as search clicks.
        if (!TextUtils.isEmpty(this.lastQuery)) {
            Analytics.logEvent("Search_LocationClick");
        }
        onGeoInfoClick(this, data);
    }

    public static void reorderGeoInfos(List<GeoInfo> geoInfos) {
    }

    /**
     * Moves followed entries out of the given list in place and returns them in their original
     * order. For example, [A followed, B, C followed] returns [A, C] and leaves the caller's list
     * as [B]. The list must support removal.
     */
    public static List<GeoInfo> extractFollowing(List<GeoInfo> geoInfos) {
        List<GeoInfo> followingGeoInfos = Lists.newArrayList();
        for (Iterator<GeoInfo> iterator = geoInfos.iterator(); iterator.hasNext();) {
            GeoInfo geoInfo = iterator.next();
            if (geoInfo.relation.isFollowing) {
                followingGeoInfos.add(geoInfo);
                // Removing through the iterator keeps the loop valid while the list shrinks.
                iterator.remove();
            }
        }
        return followingGeoInfos;
    }

    // query could be out-dated, so a filter is needed;
    private void showSearchResults(String query, List<GeoInfo> geoInfos, SearchResultAdapter<GeoInfo, ?> adapter, boolean isNewQuery, boolean fromUser) {
        Logger.debug(TAG, " << query 1 [" + query + "] " + this.queryText.equals(query));
        // queryText holds the current text, so a late reply for an earlier query is dropped
        // instead of replacing newer rows.
        if (!this.queryText.equals(query)) {
            return;
        }

        // An empty reply still shows one row: a placeholder whose place id is "addPoi" maps to
        // view type 4, the add-place row. The incoming list must accept add.
        if (geoInfos.isEmpty()) {
            GeoInfo geoInfo = new GeoInfo();
            geoInfo.place.id = "addPoi";
            geoInfos.add(geoInfo);
            adapter.clearGroups();

            adapter.addGroup("", geoInfos);
        } else {
            // A new or user-driven query replaces the single group; any other reply is a follow-up
            // page and is appended to group 0.
            if (isNewQuery || fromUser) {
                adapter.clearGroups();
                adapter.addGroup("", geoInfos);
            } else {
                adapter.addChildren(0, geoInfos);
            }

        }

        mSwipeContainer.setLoading(false);
        // Load-more is offered only while loading is enabled and the source reports more pages;
        // onCreate calls setLoadEnabled(false).
        mSwipeContainer.setLoadEnabled(this.loadEnabled && this.dataSource.source.hasMore());
    }

    // adds only the results the adapter does not contain yet;
    private void showFilteredResults(String query, List<GeoInfo> geoInfos, SearchResultAdapter<GeoInfo, ?> adapter) {
        Logger.debug(TAG, " << query 2 [" + query + "] " + this.queryText.equals(query));

        List<GeoInfo> postGeoInfos = new ArrayList<>();
        // Example: if the adapter already shows A and B and the reply is [A, C], only C is added.
        for (GeoInfo geoInfo : geoInfos) {
            if (!adapter.containsResult(geoInfo)) {
                postGeoInfos.add(geoInfo);
            }
        }
        adapter.addChildren(0, postGeoInfos);

        mSwipeContainer.setLoading(false);
        mSwipeContainer.setLoadEnabled(this.loadEnabled && this.dataSource.source.hasMore());
    }

    private void onQueryResult(String query, SearchResultAdapter<GeoInfo, ?> adapter, boolean isNewQuery, boolean fromUser, List<GeoInfo> geoInfos) {
        // Work is posted to the page's handler, with the query and adapter captured at the time
        // search() ran.
        postToHandler(() -> showSearchResults(query, geoInfos, adapter, isNewQuery, fromUser));
    }

    private void onQueryFiltered(String query, SearchResultAdapter<GeoInfo, ?> adapter, List<GeoInfo> geoInfos) {
        postToHandler(() -> showFilteredResults(query, geoInfos, adapter));
    }

    @Override
    protected void onResultDeleted(GeoInfo data) {
        super.onResultDeleted(data);
        // The recent list is read back from the tracker, and it is written again only when remove
        // found an entry equal to the deleted one.
        List<GeoInfo> geoInfos = JSONs.toList(getResultTracker().get(getPageKey()), GeoInfo::parse);
        if (geoInfos.remove(data)) {
            getResultTracker().put(getPageKey(), JSONs.toJSONArray(geoInfos, GeoInfo::toJSONObject));
        }

    }

    /**
     * Static so other search pages can share the routing. The checks run in order: an invalid
     * position opens the map, then an empty place id opens the multiple-place map, then type 1
     * opens the admin-area map, and anything else opens the place's posts.
     * page.getParentFragment() must be a LayerFragment, or the cast throws.
     */
    public static void onGeoInfoClick(SearchPage page, GeoInfo data) {
        Logger.info(TAG, "onGeoInfoClick: " + data);
        LayerFragment layerFragment = (LayerFragment) page.getParentFragment();
        if (!GeoUtils.isValid(data.getPosition())) {
            Logger.info(TAG, "onGeoInfoClick: invalid position");
            SearchNavigator.openMap(layerFragment, data, true);
        } else if (TextUtils.isEmpty(data.place.id)) { // multiple map
            Logger.info(TAG, "onGeoInfoClick: place id empty");
            // Camera position and zoom are read from DataCache under the keys written in onCreate;
            // each lookup is also given the layer fragment's own argument.
            SearchMultipleMapPage.start(layerFragment, data, DataCache.getInstance().get("reserved_camera:position", layerFragment.getArguments().getParcelable("position")), DataCache.getInstance().get("reserved_camera:zoom", layerFragment.getArguments().getFloat("zoom")).floatValue());
        } else if (data.type == 1) { // admin map
            Logger.info(TAG, "onGeoInfoClick: admin area");
            SearchAdminMapPage.launch(layerFragment, data);
        } else { // place posts
            Logger.info(TAG, "onGeoInfoClick: get posts");
            SearchNavigator.openPosts(layerFragment, data);
        }
    }

    /**
     * Collects the ids, requests them from Geo.infos, passes both lists to
     * SearchPage.replaceExisting, and completes with the caller's own list object, not the fetched
     * one.
     */
    public static ApiCallback<List<GeoInfo>> fetchGeoInfos(final List<GeoInfo> geoInfos) {
        List<String> geoIds = Stream.of(geoInfos).map(GeoInfo::getId).collect(Collectors.toList());
        return Geo.infos(geoIds).then(new ApiCallback<List<GeoInfo>>() {
            @Override
            public void onCompleted(List<GeoInfo> fetchedGeoInfos) {
                SearchPage.replaceExisting(geoInfos, fetchedGeoInfos);
                complete(geoInfos);
            }
        });
    }

    /**
     * Set before the request is sent, so later getRecentSearches calls, including any caused by
     * the reload below, do not fetch again.
     */
    private boolean hasLoadedRecent = false;
    private void prefetchGeoInfos(List<GeoInfo> geoInfos) {
        if (!hasLoadedRecent && !geoInfos.isEmpty()) {
            hasLoadedRecent = true;
            fetchGeoInfos(geoInfos).then(new ApiCallback<List<GeoInfo>>() {
                @Override
                public void onCompleted(List<GeoInfo> fetchedGeoInfos) {
                    // The refreshed entries replace the stored recent list, and the page reloads
                    // on the main thread because the callback may arrive on another thread.
                    JSONArray recentResults = JSONs.toJSONArray(fetchedGeoInfos, GeoInfo::toJSONObject);
                    getResultTracker().put(getPageKey(), recentResults);
                    runOnMainThread(SearchPlacesPage.this::reload);
                }
            });
        }
    }

    /**
     * Holds the layer fragment and completion listener so it can pass them to each add-place row.
     * Child view types are 0 for a place, 3 for an admin area and 4 for the add row, plus 10 when
     * the group's view type is 1.
     */
    private static class SearchPlacesAdapter extends SearchResultAdapter<GeoInfo, ResultViewHolder> {
        public LayerFragment layerFragment;
        public OnCompleteListener completeListener;

        public SearchPlacesAdapter(LayerFragment layerFragment, List<String> placeIds, List<List<GeoInfo>> geoInfos, OnCompleteListener listener) {
            super(layerFragment, placeIds, geoInfos);
            this.layerFragment = layerFragment;
            this.completeListener = listener;
        }

        // viewType is the child type, plus 10 for children of removable groups
        @Override
        public ResultViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
            // Removes the group offset: 13 becomes 3 and 14 becomes 4. A value of exactly 10 is
            // not reduced, so it is built as a plain place row and still shows its remove button
            // below.
            int childViewType = viewType > 10 ? viewType - 10 : viewType;
            ResultViewHolder viewHolder;
            if (childViewType != 4) {
                viewHolder = new ResultViewHolder(this, this.inflateView(parent, R.layout.search_place_result));
                if (childViewType == 3) {
                    // Admin-area rows reuse the place layout without the address line.
                    viewHolder.address.setVisibility(View.GONE);
                }
            } else {
                // The add row gets the fragment and listener but none of the click or remove
                // handlers set below.
                viewHolder = new AddPoiViewHolder(this, this.inflateView(parent, R.layout.search_add_poi), this.layerFragment, this.completeListener);
            }
            if (childViewType != 4) {
                if (viewType >= 10) {
                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                }
                // handler
                viewHolder.setOnChildClickListener(this.itemClickListener);
                viewHolder.removeButton.setOnClickListener(this.removeClickListener);
            }
            return viewHolder;
        }

        @Override
        public int getChildViewType(int groupPosition, int childPosition) {
            int viewType = 0;
            GeoInfo geoInfo = getChild(groupPosition, childPosition);
            // Type 1 is checked before the placeholder id. place.id must be non-null here, because
            // equals is called on it.
            if (1 == geoInfo.type) {
                viewType = 3;
            } else if (geoInfo.place.id.equals("addPoi")) {
                viewType = 4;
            }
            // Example: an admin area in a group whose view type is 1 gets 3 + 10 = 13.
            viewType += getGroupViewType(groupPosition) == 1 ? 10 : 0;
            return viewType;
        }

        @Override
        public int getLayoutResId(int viewType) {
            return viewType == 3 ? R.layout.search_add_poi : R.layout.search_title_view;
        }
    }

    // inner classes
    public static class AddPoiViewHolder extends ResultViewHolder {
        /**
         * Bound by the ViewBinding class as a required view, and used as the click target that
         * opens the add-place page.
         */
        @BindView(R.id.addNewTextView)
        public TextView addNewTextView;

        public AddPoiViewHolder(SearchResultAdapter adapter, View itemView, LayerFragment layerFragment, OnCompleteListener listener) {
            // The super constructor must leave addNewTextView bound, or the setOnClickListener
            // call below throws.
            super(adapter, itemView);
            // The result listener is registered on the layer fragment's parent, read once when the
            // row is built.
            LayerFragment parent = (LayerFragment) layerFragment.getParentFragment();
            addNewTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent("Search_AddLocation");
                    AddPoiPage.launch(parent, requestCode, LocationService.getService(AddPoiViewHolder.this.getContext()).getCurrentLatLng(), new LayerFragment.ResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Bundle resultData) {
                            // A null bundle ends here, with no dialog and no insertion.
                            if (resultData == null) return;
                            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(AddPoiViewHolder.this.getContext());
                            builder.setMessage(R.string.thank_you_your_new_location_has_been_submitted);
                            builder.setMessageColor(R.color.label_l1);
                            builder.setPositiveButton(R.string.ok);
                            builder.setCancelable(false);
                            builder.show();

                            GeoInfo geoInfo = Parcels.unwrap(resultData.getParcelable("geo_info"));
                            // The new place goes right after the first child in group 0 whose id
                            // is empty, or at index 0 if none is empty. For example, with ids
                            // ["a", "", "b"] it is inserted at index 2. If group 0 has no
                            // children, nothing is inserted.
                            int count = adapter.getChildCount(0);
                            for (int i = 0; i < count; i++) {
                                if (TextUtils.isEmpty(((GeoInfo) adapter.getChild(0, i)).getId())) {
                                    adapter.addChild(0, i + 1, geoInfo);
                                    break;
                                }
                                if (i == count - 1) { // adding as the head
                                    adapter.addChild(0, 0, geoInfo);
                                }
                            }

                            // Fired whether or not a row was added; the listener from
                            // createAdapter scrolls the list to the top.
                            listener.onComplete();
                        }
                    });
                }
            });

        }

        @Override
        public void bindItem(SearchResultAdapter adapter, int position, GeoInfo data) {
        }
    }

    public static class ResultViewHolder extends SearchPage.ResultViewHolder<GeoInfo> {
        @BindView(R.id.address)
        public AutofitTextView address;

        public ResultViewHolder(SearchResultAdapter adapter, View itemView) {
            super(adapter, itemView);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void bindItem(SearchResultAdapter adapter, int position, GeoInfo data) {
            // A recycled row given no place only hides its address, so the name set by an earlier
            // bind stays visible.
            if (data == null || data.place == null) {
                this.address.setVisibility(View.GONE);
                return;
            }

            this.name.setText(data.place.name);
            this.address.setText(data.place.address);
            if (!TextUtils.isEmpty(data.place.address)) {
                this.address.setVisibility(View.VISIBLE);
            } else {
                this.address.setVisibility(View.GONE);
            }
            Logger.log(TAG, "SearchPlacesPage name: " + data.place.name + " address: " + data.place.address);

            // Turns off AutofitTextView's automatic text sizing for the address.
            this.address.setSizeToFit(false);
        }

    }

    /**
     * Called by the add-place row after a submitted place has been handled.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load-more starts off; showSearchResults and showFilteredResults read this flag before
        // offering more pages.
        this.setLoadEnabled(false);
        // The parent fragment must have arguments. Its camera values are saved so the static
        // onGeoInfoClick can read them.
        DataCache.getInstance().put("reserved_camera:position", this.getParentFragment().getArguments().getParcelable("position"));
        DataCache.getInstance().put("reserved_camera:zoom", this.getParentFragment().getArguments().getFloat("zoom"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public List<GeoInfo> getRecentSearches() {
        // Returns the stored list at once; any refresh arrives later through prefetchGeoInfos.
        JSONArray recentResults = getResultTracker().get(getPageKey());
        Logger.log(TAG, "[loadRecent] loadRecent: " + recentResults);
        List<GeoInfo> geoInfos = JSONs.toList(recentResults, GeoInfo::parse);
        prefetchGeoInfos(geoInfos);
        return geoInfos;
    }

    @Override
    public void search(String query, boolean isNewQuery, boolean fromUser) {
        Logger.debug(TAG, "query [" + query + "] newQueryText: " + isNewQuery + ", fromUser:" + fromUser);
        SearchResultAdapter adapter = getAdapter();
        // The source is offsetPagination: the offset restarts only for a new query, and a
        // follow-up load goes on from the last page.
        if (isNewQuery || fromUser) {
            this.dataSource.source.reset();
            adapter.clearGroups();
        }
        // Full results go to onQueryResult. A later network reply that follows an already shown
        // cached reply goes to onQueryFiltered.
        this.dataSource.executeQuery(query, geoInfos -> onQueryResult(query, adapter, isNewQuery, fromUser, geoInfos), geoInfos -> onQueryFiltered(query, adapter, geoInfos));
    }

    @Override
    protected void onSaveResult(ResultTracker tracker, GeoInfo data) {
        // Moves the saved place to the front, with no duplicates and at most two entries. An entry
        // matches on place id; when both ids are empty, the names must match as well, and only the
        // first match is removed. Example: stored [X, Y], saving Y gives [Y, X]; saving Z gives
        // [Z, X].
        List<GeoInfo> geoInfos = JSONs.toList(tracker.get(getPageKey()), GeoInfo::parse);
        for (Iterator<GeoInfo> iterator = geoInfos.iterator(); iterator.hasNext(); ) {
            Place place = iterator.next().place;
            Place newPlace = data.place;
            if (TextUtils.equals(place.id, newPlace.id)) {
                if (TextUtils.isEmpty(newPlace.id) && !TextUtils.equals(place.name, newPlace.name)) continue;
                iterator.remove();
                break;
            }
        }
        geoInfos.add(0, data);
        // subList returns a view, which is safe here because it is serialized at once.
        if (geoInfos.size() > 2) geoInfos = geoInfos.subList(0, 2);
        tracker.put(getPageKey(), JSONs.toJSONArray(geoInfos, GeoInfo::toJSONObject));
    }

    @Override
    public SearchResultAdapter<GeoInfo, ?> createAdapter() {
        // Starts with no groups; rows are added by showSearchResults and showFilteredResults.
        return new SearchPlacesAdapter(this, Lists.newArrayList(), Lists.newArrayList(), new OnCompleteListener() {
            @Override
            public void onComplete() {
                SearchPlacesPage.this.mListView.scrollToPosition(0);
            }
        });
    }

    @Override
    public String getEmptyTitle() {
        return getString(R.string.no_locations_found);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.search);
    }

    @Override
    public int getDebounceDelay(String query) {
        // the cached result does not change the delay
        if (SearchResultCache.getInstance(getContext()).get("2", query) != null) {
        }
        return 0;
    }

    @Override
    public CachedSuggestionSource<GeoInfo, Integer> createSuggestionSource() {
        // Ignores the query and the paging, and shows at most six places stored in DataCache under
        // "search:suggested:places". Nothing is delivered when that entry is absent.
        return new CachedSuggestionSource<GeoInfo, Integer>(this, Pagination.create(10)) {
            @SuppressWarnings("unchecked")
            @Override
            public void fetchResults(String query, Pagination<Integer> offsetPagination, Consumer<List<GeoInfo>> updateAdapter, Consumer<List<GeoInfo>> onFilterResult) {
                List<GeoInfo> geoInfos = (List<GeoInfo>) DataCache.getInstance().get("search:suggested:places");
                if (geoInfos != null) {
                    updateAdapter.accept(Stream.of(geoInfos).limit(6).collect(Collectors.toList()));
                }
            }
        };
    }

    @Override
    public SearchDataSource<GeoInfo, Integer> createDataSource() {
        return new SearchDataSource<GeoInfo, Integer>(this, this.offsetPagination) {
            @Override
            public void fetchResults(String query, Pagination<Integer> paging, Consumer<List<GeoInfo>> handleLocalDataSource, Consumer<List<GeoInfo>> onFilterResult) {
                // Responses are cached under "2" plus the query text. A cached response is parsed
                // and shown at once, before any network request.
                String cached = SearchResultCache.getInstance(SearchPlacesPage.this.getContext()).get("2", query);
                final boolean haveCache = cached != null;
                if (cached != null) {
                    List<GeoInfo> geoInfos = SearchHashtagsResult.parse(cached).getGeoList();
                    SearchPlacesPage.this.updateAdapter(query, geoInfos, handleLocalDataSource);
                }
                LatLng center = SearchPlacesPage.this.getParentFragment().getArguments().getParcelable("position");
                // The search is limited to the parent fragment's bounds argument and uses this
                // page's offset pagination.
                RecommendApi.search(query, (LatLngBounds) SearchPlacesPage.this.getParentFragment().getArguments().getParcelable("bounds"), paging).then(new ApiCallback<String>() {
                    @Override
                    public void onCompleted(String result) {
                        // Every successful response overwrites the cached one for this query.
                        SearchResultCache.getInstance(SearchPlacesPage.this.getContext()).put("2", query, result);
                        List<GeoInfo> geoInfos = SearchHashtagsResult.parse(result).getGeoList();
                        Logger.log(TAG, "haveCache " + haveCache);
                        // When a cached reply was already shown, the fresh reply goes through
                        // onFilterResult so only entries not yet listed are added; otherwise it is
                        // shown in full.
                        if (haveCache) {
                            SearchPlacesPage.this.updateAdapter(query, geoInfos, onFilterResult);
                        } else {
                            SearchPlacesPage.this.updateAdapter(query, geoInfos, handleLocalDataSource);
                        }
                    }

                    @Override
                    public void onError(ResponseException exception) {
                        Logger.error(exception);
                        // On failure an empty list is delivered, which showSearchResults turns
                        // into the lone add-place row.
                        handleLocalDataSource.accept(Lists.newArrayList());
                    }
                });
            }
        };
    }


    private void updateAdapter(String mQuery, List<GeoInfo> geoInfos, Consumer<List<GeoInfo>> consumer) {
        // An empty list skips all reordering and paging and is passed on unchanged;
        // showSearchResults then adds the placeholder itself.
        if (!geoInfos.isEmpty()) {
            final List<GeoInfo> followingGeoInfos = Lists.newArrayList();
            final List<GeoInfo> adminAreaGeoInfos = Lists.newArrayList();
            // Example: [A, B followed, C type 1, D] with an empty adapter becomes [B, C, A, D].
            // Followed places come first because they are inserted at 0 last.
            if (SearchPlacesPage.this.resultAdapter.getItemCount() == 0) { // moved to the head only while the adapter is empty;
                followingGeoInfos.addAll(extractFollowing(geoInfos));
                adminAreaGeoInfos.addAll(extractAdminAreas(geoInfos));
            }
            reorderGeoInfos(geoInfos);
            geoInfos.addAll(0, adminAreaGeoInfos);
            geoInfos.addAll(0, followingGeoInfos);

            // The cap applies after reordering, so the entries moved to the head are kept.
            if (geoInfos.size() > 30) {
                geoInfos = geoInfos.subList(0, 30);
            }

            final Pagination<Integer> accountPagination = this.offsetPagination;
            // The offset advances by the number of entries kept, before the placeholder is
            // appended. For example, 30 kept moves the value read by get(0) forward by 30.
            accountPagination.set(accountPagination.get(0) + geoInfos.size());
            accountPagination.setSize(geoInfos.size());
            GeoInfo geoInfo = new GeoInfo();
            // The placeholder is always last, so the add-place row ends every non-empty page.
            geoInfo.place.id = "addPoi";
            geoInfos.add(geoInfo);
        }

        Logger.log(TAG, "updateAdapter size " + geoInfos.size());
        consumer.accept(geoInfos);
    }

    /**
     * Works like extractFollowing but for entries of type 1: it removes them from the list in
     * place and returns them in their original order.
     */
    public static List<GeoInfo> extractAdminAreas(List<GeoInfo> geoInfos) {
        List<GeoInfo> adminAreaGeoInfos = Lists.newArrayList();
        for (Iterator<GeoInfo> iterator = geoInfos.iterator(); iterator.hasNext(); ) {
            GeoInfo geoInfo = iterator.next();
            if (geoInfo.type == 1) {
                adminAreaGeoInfos.add(geoInfo);
                iterator.remove();
            }
        }
        return adminAreaGeoInfos;
    }
}
