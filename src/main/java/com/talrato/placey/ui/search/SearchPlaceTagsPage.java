/*
 * Searches hashtags: typed queries show the result stored for that query in the cache under "4" at
 * once, then the API response. The page also keeps recently chosen tags, newest first, as a JSON
 * array in the ResultTracker under the page key, and offers suggestions from an in-memory cache.
 * Choosing a result opens that tag's feed in the parent fragment. The adapter makes two holder
 * types: recent rows show a remove button and search rows hide it.
 */
package com.talrato.placey.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.talrato.app.util.json.JSONs;
import com.talrato.app.log.Logger;
import com.talrato.app.base.DataCache;
import com.talrato.app.core.store.ResultTracker;
import com.talrato.app.function.Consumer;
import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.HashtagCount;
import com.talrato.placey.model.HashtagInfo;
import com.talrato.placey.model.TagPost;
import com.talrato.placey.model.search.SearchPlacesResult;
import com.talrato.placey.ui.common.search.SearchPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.RecommendApi;
import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONObject;

public class SearchPlaceTagsPage extends SearchPage<HashtagInfo> {

  private static final String TAG = SearchPlaceTagsPage.class.getSimpleName();

  /**
   * Used as a method reference to turn each stored JSON entry back into a HashtagInfo.
   */
  public static HashtagInfo parseHashtag(JSONObject json) {
    return HashtagInfo.parse(json);
  }

  /**
   * Used as a method reference when writing recents back to the tracker.
   */
  public static JSONObject toJson(HashtagInfo result) {
    return result.toJSONObject();
  }

  @Override
  public List<HashtagInfo> getRecentSearches() {
    // getPageKey() is the same key that onResultDeleted and onSaveResult write.
    var recent = getResultTracker().get(getPageKey());
    Logger.debug(TAG, "[loadRecent] loadRecent: " + recent);
    return JSONs.toList(recent, SearchPlaceTagsPage::parseHashtag);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  protected void onResultClick(View view, int position, HashtagInfo result) {
    super.onResultClick(view, position, result);
    // lastQuery belongs to the base page, so a click logs the event only when a query has been
    // typed.
    if (!TextUtils.isEmpty(lastQuery)) {
      Analytics.logEvent("Search_HashtagClick");
    }

    // The parent must be a LayerFragment or this cast throws.
    FeedUtils.openHashtag((LayerFragment) getParentFragment(), result.text);
    setFragmentResumed(false);
  }

  @Override
  protected void onResultDeleted(HashtagInfo record) {
    List<HashtagInfo> recent = getRecentSearches();
    // Removal relies on HashtagInfo equality; when no stored entry matches, nothing is written and
    // the base page is not told.
    if (recent.remove(record)) {
      getResultTracker().put(getPageKey(), JSONs.toJSONArray(recent, SearchPlaceTagsPage::toJson));
      super.onResultDeleted(record);
    }
  }

  @Override
  protected void onSaveResult(ResultTracker tracker, HashtagInfo result) {
    // Keeps only the two newest picks. With stored [A, B], choosing B gives [B, A], and choosing C
    // then gives [C, B, A], which is cut to [C, B].
    var cache = JSONs.toList(tracker.get(getPageKey()), HashtagInfo::parse);
    // Only the first equal entry is removed, so re-choosing a stored tag moves it to the front
    // instead of adding a duplicate.
    cache.remove(result);
    cache.add(0, result);
    if (cache.size() > 2) {
      // subList returns a view, which is serialised straight away below.
      cache = cache.subList(0, 2);
    }
    tracker.put(getPageKey(), JSONs.toJSONArray(cache, SearchPlaceTagsPage::toJson));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLoadEnabled(false);
  }

  @Override
  public SearchResultAdapter createAdapter() {
    return new HashtagAdapter2(this, Lists.newArrayList(), Lists.newArrayList());
  }

  @Override
  public String getEmptyTitle() {
    return getString(R.string.no_hashtags_found);
  }

  @Override
  public String getSearchHint() {
    return getString(R.string.search);
  }

  /**
   * Returns zero for every query, so searching starts at once.
   */
  @Override
  public int getDebounceDelay(String searchText) {
    boolean hasCache = SearchResultCache.getInstance(getContext()).get("4", searchText) != null;
    if (hasCache) {
    }
    return 0;
  }

  @Override
  public CachedSuggestionSource<HashtagInfo, Integer> createSuggestionSource() {
    // Suggestions ignore the search text and the page. They show at most 6 tags from the in-memory
    // "search:suggested:tags" entry, or nothing when that entry is absent. That entry holds the
    // recommends' TagPosts (written by MapSearchPage and DiscoverBottomView), so each becomes a
    // HashtagInfo of its tag and post. direct is never called.
    return new CachedSuggestionSource<HashtagInfo, Integer>(this, Pagination.create(10)) {
      @Override
      public void fetchResults(String searchText, Pagination<Integer> page, Consumer<List<HashtagInfo>> cached, Consumer<List<HashtagInfo>> direct) {
        List<TagPost> tags = (List<TagPost>) DataCache.getInstance().get("search:suggested:tags");
        if (tags != null) {
          // Each suggestion gets a fresh HashtagCount, so its row shows whatever post count that
          // object starts with.
          cached.accept(Stream.of(tags).limit(6L).map(tag -> new HashtagInfo(tag.tag, false, new HashtagCount(), tag.post, 0)).collect(Collectors.toList()));
        }
      }
    };
  }

  @Override
  public SearchDataSource<HashtagInfo, Integer> createDataSource() {
    // Pages hold 30 items and use "offset" as the paging key.
    return new SearchDataSource<HashtagInfo, Integer>(this, Pagination.create(30, "offset")) {
      @Override
      public void fetchResults(String query, Pagination<Integer> pagination, Consumer<List<HashtagInfo>> onCache, Consumer<List<HashtagInfo>> onData) {
        // This uses the same "4" cache namespace as getDebounceDelay.
        String cache = SearchResultCache.getInstance(SearchPlaceTagsPage.this.getContext()).get("4", query);
        // An empty stored string counts as no cache, so nothing is shown early.
        boolean hasCache = cache != null && cache.length() > 0;
        if (hasCache) {
          onCache.accept(SearchPlacesResult.parse(cache).getHashtagList());
        }
        Logger.debug(TAG, "searchCache " + query + " " + cache + " haveCache:" + hasCache);

        // cached results are shown first, then replaced by the fresh response
        boolean cachePresent = hasCache;
        RecommendApi.searchHashtags(query).then(new ApiCallback<String>() {
          @Override
          public void onCompleted(String result) {
            // The raw response is stored before parsing, so the next search for the same query can
            // show it at once.
            SearchResultCache.getInstance(SearchPlaceTagsPage.this.getContext()).put("4", query, result);
            SearchPlacesResult ret = SearchPlacesResult.parse(result);
            List<HashtagInfo> data = ret.getHashtagList();
            // Results are trimmed to 30, matching the page size given to Pagination.create(30,
            // "offset").
            if (data.size() > 30) {
              data = data.subList(0 , 30);
            }

            // Adds the number of items received to the value read by get(0). For example, 0 plus
            // 30 items gives 30.
            pagination.set(pagination.get(0) + data.size());
            pagination.invalidateHasMore(data.size());
            // If cached items were already shown, the fresh list goes to onData so it can replace
            // them. Otherwise nothing has been shown yet, so it goes through onCache.
            if (cachePresent) {
              onData.accept(data);
            } else {
              onCache.accept(data);
            }
          }

          @Override
          public void onError(ResponseException exception) {
            Logger.error(exception);
            // A failed request delivers an empty list through the cache consumer, not the data
            // consumer.
            onCache.accept(Lists.newArrayList());
          }
        });
      }
    };
  }

  /**
   * Its view fields are filled in by the generated binding class for this holder.
   */
  static class ResultViewHolder extends SearchPage.ResultViewHolder<HashtagInfo> {
    @BindView(R.id.icon                   ) ImageView icon;
    @BindView(R.id.hashtag                ) TextView title;
    @BindView(R.id.posts_count            ) TextView postsCount;

    public ResultViewHolder(SearchResultAdapter adapter, View view) {
      super(adapter, view);
    }

    @Override
    public void bindItem(SearchResultAdapter adapter, int position, HashtagInfo info) {
      // Search results cannot be removed, so their remove button is hidden.
      removeButton.setVisibility(View.GONE);
      title.setText(adapter.getFormattedString(R.string.hashtag, info.text));
      // The row text is the compact post count followed by the localised word for posts.
      postsCount.setText(TextDecorator.formatCompactNumber(info.hashtagCount.postCount) + " " + adapter.getString(R.string.posts));
    }
  }

  static class RecentViewHolder extends ResultViewHolder {
    public RecentViewHolder(SearchResultAdapter adapter, View view) {
      super(adapter, view);
    }

    @Override
    public void bindItem(SearchResultAdapter adapter, int position, HashtagInfo info) {
      // The item is stored on the remove button so it can be found when that button is used.
      removeButton.setTag(info);
      removeButton.setVisibility(View.VISIBLE);
      title.setText(adapter.getFormattedString(R.string.hashtag, info.text));
      postsCount.setText(TextDecorator.formatCompactNumber(info.hashtagCount.postCount) + " " + adapter.getString(R.string.posts));
    }
  }

  /**
   * Starts with two empty lists from createAdapter and builds the recent and search row holders
   * from the same layout.
   */
  public static class HashtagAdapter2 extends SearchPage.SearchResultAdapter<HashtagInfo, SearchPlaceTagsPage.ResultViewHolder> {

    public HashtagAdapter2(Fragment fragment, List<String> recent, List<List<HashtagInfo>> imperfect) {
      super(fragment, recent, imperfect);
    }

    @Override
    public SearchPlaceTagsPage.RecentViewHolder createRecentViewHolder(ViewGroup parent, int viewType) {
      // Both holder types inflate the same layout and differ only in bindItem.
      return new RecentViewHolder(this, inflateView(parent, R.layout.search_hashtag_result));
    }

    @Override
    public SearchPlaceTagsPage.ResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
      return new ResultViewHolder(this, inflateView(parent, R.layout.search_hashtag_result));
    }
  }

}
