/*
 * Runs a searchable list fragment that shows recent searches and suggestions when idle, and query
 * results while the user types. Text from a SearchBar goes through startSearch, which checks the
 * network, ends the search on empty text, and either searches at once or posts a debounced search.
 * search then resets paging when needed and hands the query to dataSource, whose background fetch
 * reports a first batch and a second batch; both are posted back to the main thread. A first batch
 * starts group 0 of the expandable adapter or replaces its rows, and a second batch is appended to
 * it without duplicates. Either batch is ignored if queryText has changed in the meantime.
 * Subclasses supply the adapter, both data sources, the recent searches and the empty title, and
 * the adapter sends row clicks and remove taps back to the page.
 */
package com.talrato.placey.ui.common.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.base.DataCache;
import com.talrato.app.log.Logger;
import com.talrato.app.util.BackgroundTask;
import com.talrato.app.core.store.ResultTracker;
import com.talrato.app.function.Consumer;
import com.talrato.app.util.StringUtils;
import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.tab.TabPage;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.search.SearchMapPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.searchbar.SearchBar;
import com.talrato.placey.widget.styled.FollowButton;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.EventApi2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * U is the result item type shared by the adapter and both data sources.
 */
public abstract class SearchPage<U> extends TabPage implements PostCubePresenter.OnPostActionListener {

    private static final String TAG = SearchPage.class.getSimpleName();

    /**
     * Base holder for result rows, whose view fields may be null when a row layout lacks that id;
     * subclasses draw an item in bindItem.
     */
    public abstract static class ResultViewHolder<T> extends AppRecyclerView.ChildViewHolder {
        @BindView(R.id.backgroundLayout)
        public ConstraintLayout backgroundLayout;
        @BindView(R.id.icon)
        public ImageView icon;
        @BindView(R.id.name)
        public TextView name;
        @BindView(R.id.removeButton)
        public ImageButton removeButton;
        @BindView(R.id.followButton)
        public FollowButton followButton;

        public ResultViewHolder(SearchResultAdapter adapter, View itemView) {
            super(adapter, itemView);
            // The remove button starts hidden, and createChildViewHolder makes it visible again
            // only for rows in the recent-search group.
            if (removeButton != null) {
                removeButton.setVisibility(View.GONE);
            }
        }

        /**
         * viewType is the type of the item's group, as returned by getGroupViewType, so one holder
         * class can draw rows differently depending on their section.
         */
        public abstract void bindItem(SearchResultAdapter adapter, int viewType, T item);
    }

    /**
     * Group header holder; the root view of the inflated header layout must itself be a TextView,
     * because the constructor casts itemView to it.
     */
    private static class TitleViewHolder extends AppRecyclerView.ChildViewHolder {
        TextView titleView;

        public TitleViewHolder(SearchResultAdapter adapter, View itemView) {
            super(adapter, itemView);
            titleView = (TextView) itemView;
        }
    }

    /**
     * Groups are title strings and children are results; a group's type is derived from its title
     * alone, and every child shares the type of its group.
     */
    public static abstract class SearchResultAdapter<U, VH extends ResultViewHolder> extends AppRecyclerView.ExpandableAdapter<String, U, TitleViewHolder, VH> {
        /**
         * Each listener is created once per adapter and attached to every child holder in
         * createChildViewHolder.
         */
        public final View.OnClickListener removeClickListener = this::onRemoveClicked;

        public final AppRecyclerView.OnChildClickListener itemClickListener = this::onItemClicked;

        public SearchResultAdapter(Fragment page, List<String> groups, List<List<U>> results) {
            super(page, groups, results);
        }

        private void onRemoveClicked(View v) {
            // The tag holds the row's item and is set again each time the row is bound in
            // bindChildViewHolder, so a recycled button reports the item currently shown.
            U item = (U) v.getTag();
            ((SearchPage)getFragment()).onResultDeleted(item);
        }

        private void onItemClicked(View v, int groupPosition, int childPosition) {
            // Positions that no longer exist, for example after the groups were cleared, are
            // ignored instead of being used as an index.
            if (groupPosition < 0 || groupPosition >= getGroupCount()) return;
            if (childPosition < 0 || childPosition >= getChildCount(groupPosition)) return;
            ((SearchPage)getFragment()).onResultClick(v, getChildViewType(groupPosition, childPosition), getChild(groupPosition, childPosition));
        }

        /**
         * Returning null here makes child holder creation fail, so subclasses must override this
         * method or the matching type-specific factories.
         */
        public VH createResultViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        /**
         * Recent and suggestion rows fall back to the general factory unless a subclass overrides
         * these methods.
         */
        public VH createRecentViewHolder(ViewGroup parent, int viewType) {
            return createResultViewHolder(parent, viewType);
        }

        public VH createSuggestionViewHolder(ViewGroup parent, int viewType) {
            return createResultViewHolder(parent, viewType);
        }

        @Override
        public int getChildViewType(int groupPosition, int childPosition) {
            // Every child takes its group's type; for example, a row in the recent-search group is
            // type 1 and gets a visible remove button.
            return getGroupViewType(groupPosition);
        }

        // 0: suggestions, 1: recent searches, 2: untitled results, 3: any other title (no results)
        @Override
        public int getGroupViewType(int groupIndex) {
            String title = getGroup(groupIndex);
            // Titles are compared with localized strings, so group titles must come from the same
            // resources; the untitled group is the one applyQueryResults adds with "".
            if (TextUtils.isEmpty(title)) {
                return 2;
            }
            if (getString(R.string.recent_search).equals(title)) {
                return 1;
            } else if (getString(R.string.suggested).equals(title)) {
                return 0;
            } else {
                return 3;
            }
        }

        /**
         * Scans every row of every group using equals, so U needs a meaningful equals; a null
         * result never matches.
         */
        public boolean containsResult(U result) {
            if (result != null) {
                for (int i = 0; i < getGroupCount(); i++) {
                    List<U> placeSuggestions = getChildren(i);
                    for (U ps : placeSuggestions) {
                        if (result.equals(ps)) return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void bindChildViewHolder(VH holder, int groupIndex, int childIndex) {
            U item = getChild(groupIndex, childIndex);
            // Setting the tag at bind time rather than at creation keeps it correct when rows are
            // recycled.
            if (holder.removeButton != null) holder.removeButton.setTag(item);
            bindResultViewHolder(holder, getChildViewType(groupIndex, childIndex), item);
        }

        @Override
        public void bindGroupViewHolder(TitleViewHolder holder, int groupIndex) {
            String title = getGroup(groupIndex);
            holder.titleView.setText(title);
            // The header of the untitled results group is hidden. The first header gets 20dp of
            // top padding and later ones 32dp, which separates the sections.
            holder.itemView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (groupIndex == 0) {
                holder.titleView.setPadding(DisplayUtils.dpToPx(16.0F), DisplayUtils.dpToPx(20.0F), 0, 0);
            } else {
                holder.titleView.setPadding(DisplayUtils.dpToPx(16.0F), DisplayUtils.dpToPx(32.0F), 0, 0);
            }
        }

        public void bindResultViewHolder(VH holder, int viewType, U item) {
            holder.bindItem(this, viewType, item);
        }

        @Override
        public VH createChildViewHolder(ViewGroup parent, int viewType) {
            VH holder = null;
            if (1 == viewType) {
                holder = createRecentViewHolder(parent, viewType);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else if (viewType == 0) {
                holder = createSuggestionViewHolder(parent, viewType);
            } else {
                holder = createResultViewHolder(parent, viewType);
                holder.removeButton.setVisibility(View.GONE);
            }
            if (holder == null) throw new IllegalArgumentException("Cannot instantiate a null view holder for " + viewType + ". " + parent);
            holder.setOnChildClickListener(itemClickListener);
            holder.removeButton.setOnClickListener(removeClickListener);
            return (VH) holder;
        }

        @Override
        public TitleViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            // Type 3 inflates search_no_result and every other type inflates the plain title
            // layout; a type 2 header is also resized to a full-width row 8dp high.
            TitleViewHolder titleViewHolder = new TitleViewHolder(this, inflateView(parent, getLayoutResId(viewType)));
            if (viewType == 2) {
                titleViewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(8.0F)));
            }
            return titleViewHolder;
        }

        /** The group's rows become the given ones. */
        public void replaceChildren(int groupPos, List<U> results) {
            // Copying first means that passing the group's own row list as results does not wipe
            // the input when rows.clear runs.
            List<U> copy = new ArrayList<>(results);
            List<U> rows = getChildren(groupPos);
            rows.clear();
            rows.addAll(copy);
            notifyDataSetChanged();
        }

        public int getLayoutResId(int viewType) {
            return viewType == 3 ? R.layout.search_no_result : R.layout.search_title_view;
        }
    }

    /**
     * Runs a query against a Pagination source on a background task and adds every delivered batch
     * to results, which the page reads for the suggested group and for click analytics.
     */
    public static abstract class SearchDataSource<U, T> {
        final List<U> results = Lists.newArrayList();
        final SearchPage<?> page;

        public final Pagination<T> source;

        public SearchDataSource(SearchPage<?> page, Pagination<T> source) {
            this.page = page;
            this.source = source;
        }

        /**
         * firstResults receives the batch that starts or replaces the listing, and secondResults a
         * later batch that is appended to it; secondResults may be null, as CachedSuggestionSource
         * passes it.
         */
        public abstract void fetchResults(String query, Pagination<T> source, Consumer<List<U>> firstResults, Consumer<List<U>> secondResults);

        public void querySuggestions(String query, Consumer<List<U>> suggestions) {
            // Only the first batch is wanted here; with second null, onSecondResults drops any
            // later batch and does not add it to results.
            executeQuery(query, suggestions, null);
        }

        @SuppressLint("StaticFieldLeak")
        public void executeQuery(String query, Consumer<List<U>> first, Consumer<List<U>> second) {
            // Set on the calling thread before the task starts; reload resets it to null.
            page.lastQuery = query;
            new BackgroundTask<String, Void, List<U>, SearchPage<?>>(page) {
                private void onFirstResults(Consumer<List<U>> first, List<U> firstResults) {
                    if (first != null) {
                        // In this base class, results keeps growing across queries; only
                        // CachedSuggestionSource clears it.
                        results.addAll(firstResults);
                        first.accept(firstResults);
                    }
                }

                private void onSecondResults(Consumer<List<U>> second, List<U> secondResults) {
                    if (second != null) {
                        results.addAll(secondResults);
                        second.accept(secondResults);
                    }
                }

                @Override
                protected List<U> doInBackground(SearchPage<?> page, String... text) {
                    // Once the fragment is detached, nothing is fetched and no consumer is called.
                    // The page's consumers move back to the main thread themselves, so
                    // fetchResults may call them from this background thread.
                    if (!page.isAdded()) return null;
                    fetchResults(text[0], source, (List<U> firstResults) -> onFirstResults(first, firstResults), (List<U> secondResults) -> onSecondResults(second, secondResults));
                    // The task's own return value is not used; results reach the page only through
                    // the consumers.
                    return null;
                }
            }.execute(query);
        }
    }

    /**
     * Serves suggestions from DataCache, keyed by page class and query, and fetches and stores
     * them when the key is missing; unlike the base class, results holds only the latest
     * suggestion list.
     */
    public static abstract class CachedSuggestionSource<U, T> extends SearchDataSource<U, T> {
        public CachedSuggestionSource(SearchPage<?> page, Pagination<T> source) {
            super(page, source);
        }

        private void cacheAndDeliver(String cacheKey, Consumer<List<U>> suggestions, List<U> uList) {
            if (!TextUtils.isEmpty(cacheKey)) DataCache.getInstance().put(cacheKey, uList);
            // results is replaced rather than appended to, so reload shows only the newest
            // suggestions.
            results.clear();
            results.addAll(uList);
            suggestions.accept(uList);
        }

        @Override
        public void querySuggestions(String query, Consumer<List<U>> suggestions) {
            // For example, a page class named PlacePage queried with "" gives the key
            // "PlacePage:suggestion:", which is the key querySuggestions() on the page uses.
            String cacheKey = page.getClass().getSimpleName() + ":suggestion:" + query;
            Logger.info(SearchPage.TAG, "test query cacheKey: " + cacheKey);
            if (!TextUtils.isEmpty(cacheKey) && DataCache.getInstance().contains(cacheKey)) {
                Logger.info(SearchPage.TAG, "test query 1");
                // The cached entry is copied, so a consumer that changes the list it receives does
                // not alter what the cache holds.
                List<U> cache = new ArrayList<>((Collection<U>) DataCache.getInstance().get(cacheKey));
                results.clear();
                results.addAll(cache);
                suggestions.accept(cache);
            } else {
                Logger.info(SearchPage.TAG, "test query 2");
                // On a miss, fetchResults runs directly on the calling thread rather than in a
                // BackgroundTask, and no second batch is requested.
                fetchResults(query, source, (list) -> cacheAndDeliver(cacheKey, suggestions, list), null);
            }
        }
    }

    /**
     * suggestionSource feeds the suggested group; dataSource serves typed queries, and its
     * Pagination decides whether load-more is enabled.
     */
    private SearchDataSource<U, ?> suggestionSource;
    public SearchDataSource<U, ?> dataSource;
    protected SearchResultAdapter<U, ?> resultAdapter;

    @BindView(R.id.listView)
    protected RecyclerView mListView;
    @BindView(R.id.swipe_container)
    protected AppSwipeRefreshLayout mSwipeContainer;
    @BindView(R.id.loading)
    protected View mLoadingView;

    /**
     * loadEnabled gates load-more on top of hasMore. queryText is the text the page currently
     * wants results for, and every asynchronous result is dropped unless it still equals the text
     * it was requested for.
     */
    protected boolean loadEnabled = true;
    protected String lastQuery = null;
    protected String queryText;

    private SearchBar searchBar;
    /**
     * At most one debounced search is queued at a time; cancelPendingSearch removes it.
     */
    private Runnable pendingSearch;

    public void setLoadEnabled(boolean loadEnabled) {
        this.loadEnabled = loadEnabled;
    }

    private void cancelPendingSearch() {
        if (pendingSearch != null) removeCallbacks(pendingSearch);
        pendingSearch = null;
    }

    public void startSearch(String text, boolean nowOrNever) {
        Logger.info(TAG, "startSearch [" + text + "] immediately: " + nowOrNever);
        // Computed before queryText is overwritten. For example, "ca" followed by "cat" gives
        // true, while resubmitting "cat" gives false, although submitting still resets because it
        // searches with reset set to true.
        boolean newText = !TextUtils.equals(queryText, text);
        queryText = text;

        // queryText is updated even when offline, so results still arriving for the earlier text
        // are dropped.
        if (!NetworkUtils.isConnected(getContext())) {
            ToastUtils.show(getContext(), R.string.no_available_network);
            return;
        }

        if (TextUtils.isEmpty(text)) {
            finishSearch();
            return;
        }

        // An immediate search cancels any queued one. Otherwise the search is posted after
        // getDebounceDelay and replaces any earlier pending search, so fast typing searches only
        // the last text.
        if (nowOrNever) {
            cancelPendingSearch();
            search(text, newText, true);
            return;
        }

        if (pendingSearch != null) removeCallbacks(pendingSearch);
        postDelayed2(pendingSearch = () -> retrySearch(text, newText), getDebounceDelay(text));
    }

    /**
     * Subclasses may return a longer delay in milliseconds to debounce typing.
     */
    public int getDebounceDelay(String text) {
        return 0;
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {}

    public void bindSearchBar(SearchBar searchBar) {
        Logger.info(TAG, "onInvalidateSearchView << " + getClass().getSimpleName());

        this.searchBar = searchBar;

        this.searchBar.setQueryHint(getSearchHint());
        this.searchBar.setQueryTextListener(new SearchBar.QueryTextListener() {
            @Override
            public boolean onQueryChanged(String newText) {
                Logger.info(TAG, "onQueryTextChange [" + newText + "]");
                // A single character neither searches nor ends the search, and the listener
                // returns false for it.
                if (newText.length() == 0) {
                    finishSearch();
                    return true;
                } else if (newText.length() >= 2) {
                    startSearch(newText, false);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQuerySubmit(String query) {
                Logger.info(TAG, "onQueryTextSubmit [" + query + "]");
                searchBar.clearFocus();
                // Every submit searches at once, so text already searched while typing can be
                // searched again. An empty query ends the search instead.
                startSearch(query, true);
                return true;
            }
        });

        String text = this.searchBar.getQuery();
        Logger.info(TAG, "onInvalidateSearchView { text [" + text + "], mText [" + queryText + "]");
        // Rebinding with an unchanged query of two or more characters does not search again, so
        // the current results stay.
        if (text.length() == 0) {
            finishSearch();
        } else if (text.length() >= 2 && !TextUtils.equals(queryText, text)) {
            startSearch(text, true);
        }
    }

    /**
     * Hides the keyboard, lets the subclass save the result, then logs analytics: a suggestion
     * click when the item is in suggestionSource.results, plus ad and place events for UserStory
     * and GeoInfo items.
     */
    protected void onResultClick(View view, int viewType, U result) {
        Logger.info(TAG, "onResultClick: " + viewType + ", " + result);
        getView().requestFocus();
        DisplayUtils.hideKeyboard(mListView);

        onSaveResult(getResultTracker(), result);

        if (suggestionSource.results.contains(result)) {
            Analytics.logEvent("Search_SuggestedClick");
        }
        if (result instanceof UserStory) {
            UserStory story = (UserStory) result;
            if (story.getCampaign().inCampaign()) {
                Analytics.logEvent("Search_AdClick");
                EventApi2.logSearchAd(((User) story.getUser()).id, "325", null, null, story.getCampaign().getCmp_id(), story.getUser().isFollowing() ? 1 : 0, story.getCampaign().getAd_id(), "22", null);
            }
        }
        if (result instanceof GeoInfo) {
            GeoInfo info = (GeoInfo)result;
            if (!TextUtils.isEmpty(info.place.id)) {
                EventApi2.logSearchPlace(((User) info.biz).id, "501", null, info.place.id, null, 0, null, null);
            }
        }
    }

    /**
     * Removes the item only from the recent-search group, which is found by its localized title;
     * if that leaves the group empty, reload rebuilds the idle view.
     */
    protected void onResultDeleted(U item) {
        Logger.info(TAG, "onResultDeleted: " + item);
        int index = getAdapter().indexOfGroup(getString(R.string.recent_search));
        Logger.info(TAG, "onResultDeleted: " + index);
        if (index >= 0) {
            getAdapter().removeChildFromGroup(index, item);
            if (getAdapter().getChildCount(index) == 0) reload();
        }
        DisplayUtils.hideKeyboard(mListView);
    }

    /**
     * Hook for subclasses to record a chosen result; this default only logs it.
     */
    protected void onSaveResult(ResultTracker tracker, U item) {
        Logger.info(TAG, "onSaveResult: " + item);
    }

    public SearchResultAdapter<U, ?> getAdapter() {
        return resultAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before the data sources, and queryText is restored from the
        // "text" key written by onSaveInstanceState.
        resultAdapter = createAdapter();
        if (savedInstanceState != null && savedInstanceState.containsKey("text")) {
            queryText = savedInstanceState.getString("text");
            Logger.warn(TAG, "get text from savedInstanceState > " + queryText);
        }
        dataSource = createDataSource();
        suggestionSource = createSuggestionSource();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        // Inside a BaseSearchPage the host owns the search bar, so no menu is inflated and nothing is
        // bound here.
        if (getParentFragment() instanceof BaseSearchPage) return;
        menuInflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        // Reapplies the hint and listener and syncs the text when a bar was bound before the menu
        // was rebuilt.
        if (searchBar != null) bindSearchBar(searchBar);
    }

    /**
     * Rebuilds the idle view: all groups are cleared, then recent searches and the last
     * suggestions are added, each only when non-empty.
     */
    public void reload() {
        Logger.info(TAG, "reload:" + getClass().getSimpleName());
        // Does nothing before onCreate has created the adapter, or once the fragment is detached.
        if (resultAdapter == null) return;
        if (!isAdded()) return;
        resultAdapter.clearGroups();
        lastQuery = null;

        List<U> recentSearches = getRecentSearches();
        Logger.info(TAG, "add recent: " + recentSearches.size());
        if (!recentSearches.isEmpty()) resultAdapter.addGroup(getString(R.string.recent_search), recentSearches);

        if (suggestionSource != null && !suggestionSource.results.isEmpty()) {
            Logger.info(TAG, "add suggestions: " + suggestionSource.results);
            // suggestionSource.results itself is handed to addGroup.
            resultAdapter.addGroup(getString(R.string.suggested), suggestionSource.results);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSwipeContainer.setOnLoadListener(null);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (getParentFragment() instanceof BaseSearchPage) return;
        if (searchBar != null)searchBar.setQueryTextListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("text", queryText);
    }

    /**
     * Clearing queryText makes results still in flight be dropped, and any queued search is
     * cancelled; once views are bound, the spinner stops and the idle view is shown.
     */
    public void finishSearch() {
        Logger.debug(TAG, "finishSearch");
        queryText = "";
        cancelPendingSearch();
        if (mLoadingView != null) {
            mSwipeContainer.setLoading(false);
            reload();
        }
    }

    @Override
    public void deliverResult(int requestCode, int resultCode, Bundle data) {
        super.deliverResult(requestCode, resultCode, data);
        // A successful return from SearchMapPage that carries non-empty "data" puts that text into
        // the search bar.
        if (SearchMapPage.REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            String query = data.getString("data");
            if (!TextUtils.isEmpty(query)) {
                searchBar.setQuery(query, false);
            }
        }
    }

    @Override
    public void onFragmentCreated(View root, Bundle savedInstanceState) {
        super.onFragmentCreated(root, savedInstanceState);
        disableReleaseOnInvisible();
        mListView.setLayoutManager(new AppLinearLayoutManager(getContext()));
        // Holders of type LoadingWaveAdapter.WaveViewHolder are hidden and shrunk to zero width
        // and height instead of being animated; returning false tells the animator that no move
        // animation was scheduled.
        mListView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateMove(RecyclerView.ViewHolder viewHolder, int preLeft, int preTop, int postLeft, int postTop) {
                if (viewHolder instanceof AppRecyclerView.LoadingWaveAdapter.WaveViewHolder) {
                    viewHolder.itemView.setVisibility(View.GONE);
                    viewHolder.itemView.getLayoutParams().width = 0;
                    viewHolder.itemView.getLayoutParams().height = 0;
                    return false;
                } else {
                    return super.animateMove(viewHolder, preLeft, preTop, postLeft, postTop);
                }
            }
        });
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling hides the keyboard and moves focus to the root, away from the
                // search field.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    DisplayUtils.hideKeyboard(recyclerView);
                    root.requestFocus();
                }
            }
        });
        mListView.setAdapter(resultAdapter);
        // Pull-to-refresh is off, and load-more starts disabled; result handlers enable it only
        // while the source reports more pages.
        mSwipeContainer.setEnabled(false);
        mSwipeContainer.setLoadEnabled(false);
        mSwipeContainer.setOnLoadListener(() -> loadMore());
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();
        // Clearing queryText makes results that arrive for this page later be ignored.
        queryText = "";
        if (!(getParentFragment() instanceof BaseSearchPage)) {
            DisplayUtils.hideKeyboard(getRootView());
        }
    }

    private void loadMore() {
        if (TextUtils.isEmpty(queryText)) {
            mSwipeContainer.setLoading(false);
            return;
        }
        // Continues the current query without a reset, so its first batch replaces group 0's rows
        // through replaceChildren instead of clearing the groups.
        search(queryText, false, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Inside a BaseSearchPage, visibility follows the user-visible hint, and only once attached.
        if (getParentFragment() instanceof BaseSearchPage && isAdded()) {
            if (isVisibleToUser) {
                onFragmentVisible();
            } else {
                onFragmentInvisible();
            }
        }
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        Logger.info(TAG, "onFragmentVisible(" + getClass().getSimpleName() + "): " + getUserVisibleHint() + ", " + (getParentFragment() instanceof BaseSearchPage));
        // Only the visible child of a BaseSearchPage attaches itself, and only when the host asks
        // for a search page.
        if (getUserVisibleHint() && (getParentFragment() instanceof BaseSearchPage)) {
            BaseSearchPage host = (BaseSearchPage) getParentFragment();
            if (host.needsSearchPage()) host.attachSearchPage(this);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.search_page;
    }

    public String getPageKey() {
        // The same value for every instance of a subclass: the MD5 of its simple class name.
        return StringUtils.toMD5(getClass().getSimpleName());
    }

    public ResultTracker getResultTracker() {
        // Inside a BaseSearchPage the host's tracker is used; otherwise a tracker named
        // "search_results" is created.
        return getParentFragment() instanceof BaseSearchPage ? ((BaseSearchPage)getParentFragment()).getResultTracker() :
                ResultTracker.create(ApplicationLoader.getContext(), "search_results");
    }

    public String getSearchHint() {
        return getString(R.string.search);
    }

    @Override
    public void onPostAction(PostCubePresenter<?, ?> postCubePresenter, String action, Bundle bundle) {
        // The parent must be a LayerFragment; the page closes through the presenter when one is
        // given and otherwise by itself.
        LayerFragment layerFragment = (LayerFragment) getParentFragment();
        if (postCubePresenter != null) {
            postCubePresenter.closeWithView(layerFragment, getView());
        } else {
            closeWithView(layerFragment, getView());
        }
    }

    /**
     * onCreate calls the adapter and source factories, reload calls getRecentSearches, and
     * applyQueryResults calls getEmptyTitle.
     */
    public abstract SearchResultAdapter<U, ?> createAdapter();

    public abstract CachedSuggestionSource<U, ?> createSuggestionSource();

    public abstract SearchDataSource<U, ?> createDataSource();

    public abstract List<U> getRecentSearches();

    public abstract String getEmptyTitle();

    private void postFilteredResults(String text, SearchResultAdapter<U, ?> resultAdapter, List<U> results) {
        runOnMainThread(() -> applyFilteredResults(text, results, resultAdapter));
    }

    private void applyFilteredResults(String nowText, List<U> results, SearchResultAdapter<U, ?> resultAdapter) {
        Logger.debug(TAG, " << query [" + nowText + "] " + queryText.equals(nowText));

        // Responses for text the user has moved past, or that land after the list was cleared, are
        // ignored.
        if (!queryText.equals(nowText) || resultAdapter.getGroupCount() == 0) return;

        // Items already in any group are dropped, so a second batch that overlaps the first adds
        // no duplicates; for example, a first batch [a, b] and a second [b, c] leave group 0 as
        // [a, b, c].
        List<U> filteredResults = new ArrayList<>();
        for (U post : results) {
            if (!resultAdapter.containsResult(post)) {
                filteredResults.add(post);
            }
        }

        // Appends to the rows of group 0.
        List<U> rows = new ArrayList<>(resultAdapter.getChildren(0));
        rows.addAll(filteredResults);
        resultAdapter.replaceChildren(0, rows);

        mSwipeContainer.setLoading(false);
        // Load-more stays on only while the page allows it and the pagination reports more pages.
        mSwipeContainer.setLoadEnabled(loadEnabled && dataSource.source.hasMore());
    }

    private void postQueryResults(String nowText, SearchResultAdapter<U, ?> resultAdapter, boolean newText, boolean reset, List<U> results) {
        runOnMainThread(() -> applyQueryResults(nowText, results, resultAdapter, newText, reset));
    }

    private void applyQueryResults(String nowText, List<U> results, SearchResultAdapter<U, ?> resultAdapter, boolean newText, boolean reset) {
        Logger.debug(TAG, " << query [" + nowText + "] " + queryText.equals(nowText));

        // Unlike a second batch, a first batch is applied even when the adapter has no groups, so
        // it can rebuild a list that was cleared.
        if (!queryText.equals(nowText)) return;

        // An empty batch leaves a single group with no rows; when getEmptyTitle is non-empty and
        // differs from the recent and suggested titles, that group is type 3 and draws the
        // no-result layout.
        if (results.isEmpty()) {
            resultAdapter.clearGroups();
            resultAdapter.addGroup(getEmptyTitle(), Lists.newArrayList());
        } else {
            // New text or a reset starts a fresh untitled group 0 (type 2), while a continued
            // query replaces the rows of group 0.
            if (newText || reset) {
                resultAdapter.clearGroups();
                resultAdapter.addGroup("", results);
            } else {
                resultAdapter.replaceChildren(0, results);
            }
        }
        mSwipeContainer.setLoading(false);
        mSwipeContainer.setLoadEnabled(loadEnabled && dataSource.source.hasMore());
    }

    private void postSuggestions(List<U> suggestions) {
        // reload rebuilds from suggestionSource.results, which the cache hit or cacheAndDeliver
        // has already filled before this consumer runs.
        postToHandler(this::reload);
    }

    public void querySuggestions() {
        Logger.info(TAG, "querySuggestion mSuggestionsQuery " + suggestionSource);
        if (suggestionSource != null) {
            // Suggestions are always fetched for the empty query, so each page class has one
            // cached suggestion list.
            suggestionSource.querySuggestions("", (list) -> postSuggestions(list));
        }
    }

    private void retrySearch(String text, boolean newText) {
        // A debounced search runs with reset set to true, so it clears the groups just as a submit
        // does.
        search(text, newText, true);
    }

    /**
     * New text or a reset rewinds the pagination and empties the adapter before querying, so later
     * continuations add pages in order. Both consumers capture text, which lets their handlers
     * drop results once queryText has moved on.
     */
    public void search(String text, boolean newText, boolean reset) {
        Logger.debug(TAG, "query [" + text + "] newQueryText: " + newText + ", fromUser:" + reset);
        if (TextUtils.isEmpty(text)) return;

        final SearchPage.SearchResultAdapter<U, ?> resultAdapter = getAdapter();

        if (newText || reset) {
            dataSource.source.reset();
            resultAdapter.clearGroups();
        }
        Analytics.logEvent("Search_TypeSearch");
        dataSource.executeQuery(text,
                (uList) -> postQueryResults(text, resultAdapter, newText, reset, uList),
                (uList) -> postFilteredResults(text, resultAdapter, uList));
    }

    /**
     * Each element of others that equals an entry of list replaces the first such entry in place,
     * and elements without a match are not added; for example, list [a1, b1] and others [b2, c2],
     * with b2 equal to b1, give [a1, b2].
     */
    public static <T extends R, R> void replaceExisting(List<R> list, List<T> others) {
        for (T other : others) {
            int index = list.indexOf(other);
            if (index >= 0) {
                list.set(index, other);
            }
        }
    }
}
