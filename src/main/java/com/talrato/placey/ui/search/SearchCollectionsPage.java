/*
 * Lists showroom collections for search, keeps a short history of recent results and opens a
 * tapped collection on its map page. Recent results are stored as a JSON array in the result
 * tracker under the page key; onSaveResult keeps the two most recent distinct collections there,
 * onResultDeleted removes one, and getRecentSearches reads them back. The first time a non-empty
 * recent list is read, cacheRecent fetches those collections again from ShowroomApi, overwrites
 * the stored list with the result and reloads. Suggestions come only from a list already held in
 * DataCache, trimmed to six entries.
 */
package com.talrato.placey.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.base.DataCache;
import com.talrato.app.core.store.ResultTracker;
import com.talrato.app.function.Consumer;
import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import com.talrato.app.util.json.JSONs;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.ui.common.search.SearchPage;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.profile.showroom.ShowroomMapPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.ShowroomApi;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SearchCollectionsPage extends SearchPage<ShowroomInfo> implements PostCubePresenter.OnPostActionListener {

    public static class ResultViewHolder extends SearchPage.ResultViewHolder<ShowroomInfo> {

        @BindView(R.id.textview_owner)
        public TextView ownerText;
        @BindView(R.id.textview_video_count)
        public TextView videoCount;
        @BindView(R.id.textview_collect_count)
        public TextView collectCount;
        @BindView(R.id.info_layout)
        ViewGroup infoLayout;

        public ResultViewHolder(SearchPage.SearchResultAdapter adapter, View source) {
            super(adapter, source);
        }

        @Override
        public void bindItem(SearchPage.SearchResultAdapter adapter, int index, ShowroomInfo item) {
            // A collection counts as available when it has at least one item and isShow is true;
            // unavailable ones get a flat grey icon and a hidden info row, and the save count is
            // hidden whenever it is zero.
            boolean hasAvailableCollections = item.count > 0 && item.isShow();
            if (hasAvailableCollections) {
                FeedUtils.loadThumbnailSimple(adapter.getContext(), item.fPst.displayResources, icon);
            } else {
                icon.setImageDrawable(new ColorDrawable(Color.parseColor("#dbdbdb")));
            }
            name.setText(item.getSrmN());
            ownerText.setText(getContext().getString(R.string.by_whom, item.owner.uid));
            videoCount.setText(TextDecorator.formatCompactNumber(item.count));
            collectCount.setText(TextDecorator.formatCompactNumber(item.saveCnt));
            collectCount.setVisibility(item.saveCnt > 0 ? View.VISIBLE : View.GONE);
            infoLayout.setVisibility(hasAvailableCollections ? View.VISIBLE : View.GONE);
        }


    }

    private static class CollectionAdapter2 extends SearchPage.SearchResultAdapter<ShowroomInfo, SearchCollectionsPage.ResultViewHolder> {

        CollectionAdapter2(Fragment fragment, List<String> groups, List<List<ShowroomInfo>> results) {
            super(fragment, groups, results);
        }

        @Override
        public SearchCollectionsPage.ResultViewHolder createResultViewHolder(ViewGroup parent, int offset) {
            // Every row uses the same layout whatever the offset.
            return new SearchCollectionsPage.ResultViewHolder(this, inflateView(parent, R.layout.search_collection_result));
        }
    }

    /**
     * Set once a refresh of the recent list has started, so each page instance refreshes at most
     * once.
     */
    private boolean recentLoaded;
    private static final String TAG36 = SearchCollectionsPage.class.getSimpleName();
    /**
     * Shared with the data source built in createDataSource and reset at the start of every
     * search.
     */
    private final Pagination<Integer> pagination = Pagination.create(50, "offset");

    /**
     * Collections with no items or with isShow false are refused with a toast before any request.
     * Otherwise a loading indicator stays up until getShowrooms answers; an empty result shows the
     * same toast, and a non-empty one opens the map page for the original info on the main thread,
     * with the parent fragment cast to LayerFragment.
     */
    public static void openCollection(SearchPage searchPage, ShowroomInfo info) {
        Context context = searchPage.getContext();
        if (info.count == 0 || !info.isShow()) {
            ToastUtils.show(context, R.string.collection_not_available);
        } else {
            LoadingIndicator.show(context);
            ShowroomApi.getShowrooms(Collections.singletonList(info)).then(new ApiCallback<List<ShowroomInfo>>() {
                @Override
                public void onCompleted(List<ShowroomInfo> result) {
                    LoadingIndicator.dismiss();
                    if (result.isEmpty()) {
                        ToastUtils.show(context, R.string.collection_not_available);
                    } else {
                        searchPage.runOnMainThread(() -> {
                            ShowroomMapPage.open((LayerFragment) searchPage.getParentFragment(), info.owner, info);
                        });
                    }
                }

                @Override
                public void onError(ResponseException exception) {
                    super.onError(exception);
                    LoadingIndicator.dismiss();
                    // The not-found dialog is skipped while the collection still has posts being
                    // uploaded.
                    if (info.getUploadingPosts().size() == 0) {
                        DialogBuilder dialog = DialogBuilder.create(context);
                        dialog.setMessage(R.string.feed_not_found);
                        dialog.addOkButton();
                        (searchPage).showPopup(dialog);
                    }
                }
            });
        }
    }

    public static ApiCallback<List<ShowroomInfo>> fetchCollections(List<ShowroomInfo> list) {
        return ShowroomApi.getShowrooms(list);
    }

    private void cacheRecent(List<ShowroomInfo> list) {
        // The flag is set before the request, so later calls, while it is pending or after it, do
        // not fetch again; an empty stored list leaves the flag clear so a later non-empty read
        // can still start the refresh.
        if (!recentLoaded && !list.isEmpty()) {
            recentLoaded = true;
            fetchCollections(list).then(new ApiCallback<List<ShowroomInfo>>() {
                @Override
                public void onCompleted(List<ShowroomInfo> result) {
                    JSONArray array = JSONs.toJSONArray(result, ShowroomInfo::toJSONObject);
                    // The fetched data replaces the stored list whole, in the order the API
                    // returned it.
                    getResultTracker().put(getPageKey(), array);
                    SearchCollectionsPage.this.runOnMainThread(() -> reload());
                }
            });
        }
    }

    @Override
    public List<ShowroomInfo> getRecentSearches() {
        JSONArray array = getResultTracker().get(getPageKey());
        Logger.log(TAG36, "[loadRecent] loadRecent: " + array);
        List list = JSONs.toList(array, ShowroomInfo::parse);
        cacheRecent(list);
        return list;
    }

    @Override
    public void search(String text, boolean fromUser, boolean fromPast) {
        pagination.reset();
        super.search(text, fromUser, fromPast);
    }

    @Override
    protected void onResultClick(View view, int index, ShowroomInfo item) {
        super.onResultClick(view, index, item);
        // The analytics event is logged only when lastQuery is not empty.
        if (!TextUtils.isEmpty(this.lastQuery)) {
            Analytics.logEvent("Search_CollectionClick");
        }
        openCollection(this, item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onResultDeleted(ShowroomInfo info) {
        super.onResultDeleted(info);
        // Matching uses ShowroomInfo.equals on freshly parsed copies, and storage is rewritten
        // only when an entry was actually removed.
        List<ShowroomInfo> infos = JSONs.toList(this.getResultTracker().get(getPageKey()), ShowroomInfo::parse);
        boolean removed = infos.remove(info);
        if (removed) {
            getResultTracker().put(this.getPageKey(), JSONs.toJSONArray((List) infos, ShowroomInfo::toJSONObject));
        }
    }

    @Override
    protected void onSaveResult(ResultTracker storage, ShowroomInfo info) {
        // Collections whose first post has an empty id are not recorded.
        if (TextUtils.isEmpty(info.fPst.id)) return;

        String key = this.getPageKey();
        JSONArray value = storage.get(key);
        List<ShowroomInfo> list = JSONs.toList(value, ShowroomInfo::parse);
        Iterator<ShowroomInfo> iterator = list.iterator();
        //noinspection WhileLoopReplaceableByForEach
        while (iterator.hasNext()) {
            ShowroomInfo item = iterator.next();
            if (TextUtils.equals(item.srmId, info.srmId)) {
                iterator.remove();
                break;
            }
        }
        list.add(0, info);
        if (list.size() > 2) list = list.subList(0, 2);
        JSONArray array = JSONs.toJSONArray(list, ShowroomInfo::toJSONObject);
        storage.put(key, array);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoadEnabled(false);
    }

    @Override
    public SearchResultAdapter<ShowroomInfo, ?>

    createAdapter() {
        return new CollectionAdapter2(this, Lists.newArrayList(), Lists.newArrayList());
    }

    @Override
    public String getEmptyTitle() {
        return this.getString(R.string.no_collections_found);
    }

    @Override
    public String getSearchHint() {
        return this.getString(R.string.search);
    }

    @Override
    public int getDebounceDelay(String query) {
        if (SearchResultCache.getInstance(this.getContext()).get("5", query) != null) {
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SearchPage.CachedSuggestionSource<ShowroomInfo, Integer> createSuggestionSource() {
        return new SearchPage.CachedSuggestionSource<ShowroomInfo, Integer>(this, Pagination.create(10)) {
            @Override
            public void fetchResults(String text, Pagination<Integer> page, Consumer<List<ShowroomInfo>> firstResults, Consumer<List<ShowroomInfo>> secondResults) {
                // Nothing is offered when the cache holds no list under this key; otherwise the
                // first six entries go to firstResults, and secondResults is never called.
                List<ShowroomInfo> list = (List<ShowroomInfo>) DataCache.getInstance().get("search:suggested:collections");
                if (list != null) {
                    firstResults.accept(Stream.of(list).limit(6L).collect(Collectors.toList()));
                }
            }
        };
    }

    @Override
    public SearchDataSource<ShowroomInfo, Integer> createDataSource() {
        return new SearchDataSource<ShowroomInfo, Integer>(this, pagination) {
            @Override
            public void fetchResults(String text, Pagination<Integer> page, Consumer<List<ShowroomInfo>> firstResults, Consumer<List<ShowroomInfo>> secondResults) {
            }
        };
    }
}
