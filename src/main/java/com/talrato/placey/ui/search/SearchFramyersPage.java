/*
 * Searches for users and shows them as UserStory rows fed from three places. Recent searches are
 * kept as a JSON array in the ResultTracker under the page key. Suggestions come from cached users
 * and ad stories in DataCache. Network results come from RecommendApi, backed by a per-query
 * response cache. Recent entries are refreshed once through ProfileApi and written back, and saved
 * results keep only the two newest. Ad stories gathered while building suggestions are logged as
 * events when the page becomes visible, and a receiver active between onResume and onPause updates
 * read state when a post video plays.
 */
package com.talrato.placey.ui.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.talrato.placey.model.ads.Campaign;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.search.RecommendUserPost;
import com.talrato.placey.model.search.SearchUsersResult;
import com.talrato.placey.model.story.StreamlineUserStory;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.common.search.SearchPage;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.util.AdsActionLauncher;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.Dumps;
import com.talrato.placey.widget.UserIconView;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.EventApi2;
import com.talrato.sdk.api.ProfileApi;
import com.talrato.sdk.api.RecommendApi;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class SearchFramyersPage extends SearchPage<UserStory> implements PostCubePresenter.OnPostActionListener {
    private static final String TAG = SearchFramyersPage.class.getSimpleName();

    /**
     * Set when saveRecentUsers starts a profile refresh and not cleared anywhere in this class, so
     * each page instance starts at most one refresh.
     */
    private boolean fetching;
    /**
     * Filled by the suggestion source, and emptied by onFragmentVisible after logging and by
     * onCreate.
     */
    private ArrayList<UserStory> suggestedStories = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so it only updates rows while the page
     * is resumed.
     */
    private final BroadcastReceiver postVideoPlayedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ev.PostVideoPlayed":
                    Logger.debug(TAG, "POST_VIDEO_PLAYED: " + Dumps.dump(intent));
                    Post post = Parcels.unwrap(intent.getParcelableExtra("data"));
                    int fetchedCount = resultAdapter.getGroupCount();
                    for(int i = 0; i < fetchedCount; i++) {
                        // Groups of view type 0 are skipped; only children of other groups are
                        // matched against the post owner.
                        if (resultAdapter.getGroupViewType(i) != 0) {
                            int count = resultAdapter.getChildCount(i);
                            for(int j=0; j<count; j++) {
                                UserStory userStory = (UserStory) resultAdapter.getChild(i, j);
                                if (userStory.getUser().equals(post.owner)) {
                                    // Stores the played post's creation time on the matching story
                                    // so its unread state can change, then the whole list is
                                    // redrawn.
                                    userStory.setReadTime(context, post.createdAt);
                                    Logger.debug(TAG, "notifyDataSetChanged >> " + userStory.hasUnread(getContext()));
                                    // The break stops scanning this group after the first match.
                                    resultAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Element parser used whenever the stored recent-search JSON is turned back into stories.
     */
    public static UserStory parseUserStory(JSONObject item) {
        return StreamlineUserStory.parse(item);
    }

    /**
     * Returns early on an empty list or once a refresh has started. Otherwise it fetches details
     * for every user and, on completion, rewrites the stored array and reloads the page.
     */
    private void saveRecentUsers(List<UserStory> dataList) {
        if (fetching || dataList.isEmpty()) return;
        fetching = true;
        fetchUserDetails(dataList).then(new ApiCallback<List<UserStory>>() {
            @Override
            public void onCompleted(List<UserStory> users) {
                SearchPage.replaceExisting(dataList, users);

                // dataList, not the fetched users, is serialized, so the stored order follows the
                // original recent list after replaceExisting runs.
                JSONArray recentSearchArray = JSONs.toJSONArray(dataList, SearchFramyersPage::storyToJson);
                getResultTracker().put(getPageKey(), recentSearchArray);
                // The reload is posted through runOnMainThread because it touches views from an
                // API callback.
                runOnMainThread(this::reloadPage);
            }

            private void reloadPage() {
                reload();
            }
        });
    }

    /**
     * Maps each story to its user id, keeping list order, and hands the ids to ProfileApi.wrap;
     * saveRecentUsers chains its completion handler onto the returned callback.
     */
    public static ApiCallback<List<UserStory>> fetchUserDetails(List<UserStory> stories) {
        return ProfileApi.wrap(
                Stream.of(stories).map(u -> u.getUser().id).collect(Collectors.toList())
        );
    }

    /**
     * Produces {"post": {post_id, created_at, desc}, "user": ...}, the shape stored for recent
     * searches and parsed back through parseUserStory. On JSONException the trace is printed and
     * the partly filled object is still returned.
     */
    public static JSONObject storyToJson(UserStory story) {
        JSONObject o = new JSONObject();
        try {
            Post post = story.getLatestPost();
            JSONObject p = new JSONObject()
                    .put("post_id", post.id)
                    .put("created_at", post.createdAt)
                    .put("desc", post.description);
            o.put("post", p);
            o.put("user", story.getUser().toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public List<UserStory> getRecentSearches() {
        // Parses each stored element and returns the list at once. The first call with a non-empty
        // list also starts the background refresh in saveRecentUsers.
        JSONArray recentStories = getResultTracker().get(getPageKey());
        Logger.debug(TAG, "[loadRecent] loadRecent: " + recentStories);
        List<UserStory> dataList = JSONs.toList(recentStories, SearchFramyersPage::parseUserStory);
        saveRecentUsers(dataList);
        return dataList;
    }

    @Override
    public void onFragmentCreated(View rootView, Bundle savedInstanceState) {
        super.onFragmentCreated(rootView, savedInstanceState);
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // Every collected story is removed whether or not it was logged, so each batch gathered by
        // the suggestion source is logged at most once.
        for (Iterator<UserStory> iterator = suggestedStories.iterator(); iterator.hasNext(); ) {
            UserStory story = iterator.next();
            Campaign campaign = story.getCampaign();
            User user = story.getUser();
            // Only stories with a campaign and a user, whose campaign id is non-empty and not in
            // SearchAds.excludedCampaignIds, are logged; the follow state is sent as 1 or 0.
            if (campaign != null && user != null && !campaign.getCmp_id().isEmpty() && !SearchAds.excludedCampaignIds.contains(campaign.getCmp_id())) {
                EventApi2.logEvent(user.id, "320", null, null,
                        campaign.getCmp_id(), user.isFollowing() ? 1 : 0, campaign.getAd_id(),
                        TextUtils.isEmpty(campaign.getCmp_id()) ? "" : "22", null);
            }
            iterator.remove();
        }
    }

    @Override
    public SearchResultAdapter createAdapter() {
        // Starts with empty header and group lists.
        return new SearchResultAdapter(this, Lists.newArrayList(), Lists.newArrayList());
    }

    @Override
    protected void onResultClick(View view, int position, UserStory item) {
        super.onResultClick(view, position, item);
        // The click event is tracked only when a query was typed (null or empty lastQuery skips
        // it), but the profile opens either way.
        if (!TextUtils.isEmpty(lastQuery)) {
            Analytics.track("Search_ProfileClick");
        }
        // The parent fragment is cast to LayerFragment, so this page must be hosted inside one.
        ProfilePageNew.openUser((LayerFragment)getParentFragment(), item.getUser(), "", "", "", null, false, false);
    }

    @Override
    public void onPostAction(PostCubePresenter<?, ?> presenter, String action, Bundle extra) {
        Logger.debug(TAG, "onClosePresenter [" + SearchFramyersPage.this + "] " + action);
        super.onPostAction(presenter, action, extra);
    }

    @Override
    protected void onResultDeleted(UserStory item) {
        Logger.debug(TAG, "onResultDeleted:" + item);

        // getRecentSearches re-reads the stored list and may start the one-time refresh. The item
        // is matched by equals, and only when it was present is the shortened list stored and the
        // base deletion run.
        List<UserStory> dataList = getRecentSearches();
        if (dataList.remove(item)) {
            JSONArray recentSearchArray = JSONs.toJSONArray(dataList, SearchFramyersPage::storyToJson);
            getResultTracker().put(getPageKey(), recentSearchArray);
            super.onResultDeleted(item);
        }
    }

    @Override
    protected void onSaveResult(ResultTracker tracker, UserStory story) {
        // Moves the story to the front and keeps the two newest, matched by UserStory.equals. With
        // [A, B] stored, saving B gives [B, A], and saving C gives [C, A, B] cut to [C, A].
        JSONArray recentSearchArray = tracker.get(getPageKey());
        List<UserStory> dataList = JSONs.toList(recentSearchArray, SearchFramyersPage::parseUserStory);
        Logger.debug(TAG, "[onSaveResult] recent: " + dataList.size());
        dataList.remove(story);
        dataList.add(0, story);
        if (dataList.size() > 2) {
            dataList = dataList.subList(0, 2);
        }
        recentSearchArray = JSONs.toJSONArray(dataList, SearchFramyersPage::storyToJson);
        tracker.put(getPageKey(), recentSearchArray);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoadEnabled(false);
        // Emptied so onFragmentVisible only logs stories gathered after creation.
        suggestedStories.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(postVideoPlayedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(postVideoPlayedReceiver, false, "ev.PostVideoPlayed");
    }

    @Override
    public String getEmptyTitle() {
        return getString(R.string.no_framyers_found);
    }

    @Override
    public String getSearchHint() {
        return getString(R.string.search);
    }

    @Override
    public int getDebounceDelay(String query) {
        boolean hit = SearchResultCache.getInstance(getContext()).get("3", query) != null;
        return 0;
    }

    @Override
    public CachedSuggestionSource<UserStory, Integer> createSuggestionSource() {
        return new CachedSuggestionSource<UserStory, Integer> (this, Pagination.create(10)) {
            // Per-call counts of users and ads to show; fetchResults resets both before use, and
            // totalCount sums them.
            int countOfUsers;
            int countOfAds;

            @Override
            public void fetchResults(String query, Pagination<Integer> pagination, Consumer<List<UserStory>> consumer, Consumer<List<UserStory>> slowConsumer) {
                List<UserStory> items = Lists.newArrayList();
                List<UserStory> users = (List<UserStory>) DataCache.getInstance().get("search:suggested:users");
                String ckey = "search:suggested:TAG_SUGGEST_USER_AD";
                List<RecommendUserPost> ads = (List<RecommendUserPost>) DataCache.getInstance().get(ckey);

                // At most three of each are taken first. The sum never exceeds six, because
                // back-fill only adds up to six minus that sum.
                countOfUsers = users == null ? 0 : Math.min(3, users.size());
                countOfAds = ads == null ? 0 : Math.min(3, ads.size());

                // back fill users
                if (users != null) {
                    // Example: 5 users and 1 ad give 3 + 1 = 4, so available = 2, candidates = 2
                    // and countOfUsers becomes 5, six items in all.
                    int N = totalCount();
                    if (N < 6) {
                        int candidates = users.size() - countOfUsers;
                        int available = 6 - N;
                        countOfUsers += Math.min(available, candidates);
                        Logger.debug(TAG, "> SuggestionsQuery: available=" + available + ", candidates: " + candidates +  ", countOfUsers=" + countOfUsers);
                    }
                }
                items.addAll(Stream.of(users).limit(countOfUsers).collect(Collectors.toList()));

                // The first ad goes to the top, ignoring its position. Each later ad goes at its
                // position plus i, which offsets the ads already inserted, or at the end when that
                // index is past the list. With 4 users and a second ad at position 2, that ad
                // lands at index 3 of 5 items.
                for(int i=0; i<countOfAds; i++) {
                    RecommendUserPost ad = ads.get(i);
                    if (i == 0) {
                        items.add(0, ad.getUserPost());
                    } else {
                        if (ad.getPosition() + i < items.size()) {
                            items.add(ad.getPosition() + i, ad.getUserPost());
                        } else {
                            items.add(ad.getUserPost());
                        }
                    }
                    // Every ad inserted here is collected for event logging in onFragmentVisible.
                    suggestedStories.add(ad.getUserPost());
                }

                // All cached users are collected, including those beyond countOfUsers that were
                // not shown.
                if (users != null) {
                    suggestedStories.addAll(users);
                }

                consumer.accept(items);
            }

            int totalCount() {
                return countOfUsers + countOfAds;
            }
        };
    }

    @Override
    public SearchDataSource<UserStory, Integer> createDataSource() {
        return new SearchDataSource<UserStory, Integer>(this, Pagination.create(30, "offset")) {
            @Override
            public void fetchResults(String query, Pagination<Integer> pagination,
                                     Consumer<List<UserStory>> consumer,
                                     Consumer<List<UserStory>> slowCallback) {

                // The cache is keyed by "3" and the query. On a hit, up to 30 cached users reach
                // consumer right away, before the network request is sent.
                String cached = SearchResultCache.getInstance(SearchFramyersPage.this.getContext()).get("3", query);
                boolean hasCache = cached != null;
                Logger.debug(TAG, "searchCache " + query + " " + cached);
                if (hasCache) {
                    consumer.accept(Stream.of(
                    SearchUsersResult.parse(cached).getUserList()
                    ).limit(30L).collect(Collectors.toList())
                    );
                }

                RecommendApi.searchUsers(query, pagination).then(new ApiCallback<String>() {
                    @Override
                    public void onCompleted(String result) {
                        // The raw response is cached for the next identical query before it is
                        // parsed.
                        SearchResultCache.getInstance(SearchFramyersPage.this.getContext()).put("3", query, result);

                        SearchUsersResult searchUsersResult = SearchUsersResult.parse(result);
                        List<UserStory> matchedUserPosts = new ArrayList<UserStory>(searchUsersResult.getUserList());
                        // The offset advances by the number of users returned: from 0 with 30
                        // users it becomes 30, and invalidateHasMore gets the same count.
                        pagination.set(pagination.get(0) + matchedUserPosts.size());
                        pagination.invalidateHasMore(matchedUserPosts.size());

                        // When cached results already went to consumer, the fresh list goes to
                        // slowCallback instead, so consumer gets one successful delivery per
                        // fetch.
                        if (hasCache) {
                            slowCallback.accept(Stream.of(matchedUserPosts).limit(30L).collect(Collectors.toList()));
                        } else {
                            consumer.accept(Stream.of(matchedUserPosts).limit(30L).collect(Collectors.toList()));
                        }
                    }

                    @Override
                    public void onError(ResponseException e) {
                        Logger.error(e);
                        // On failure consumer receives an empty list, even when cached results
                        // were delivered first.
                        consumer.accept(Lists.newArrayList());
                    }
                });
            }
        };
    }

    public static class SearchResultAdapter extends SearchPage.SearchResultAdapter<UserStory, ResultViewHolder> {
        public SearchResultAdapter(Fragment fragment, List<String> headerList, List<List<UserStory>> dataList) {
            super(fragment, headerList, dataList);
        }

        @Override
        public ResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
            // Every result row uses the search_userstory_result layout, wrapped in this page's
            // ResultViewHolder.
            View v = inflateView(parent, R.layout.search_userstory_result);
            return new ResultViewHolder(this, v);
        }

        @Override
        public ResultViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
            return super.createChildViewHolder(parent, viewType);
        }
    }

    public static class ResultViewHolder extends SearchPage.ResultViewHolder<UserStory> {
        /**
         * These fields are filled by the companion ViewBinding class and set back to null by its
         * unbind.
         */
        @BindView(R.id.nickName)
        TextView nickName;

        @BindView(R.id.icon)
        UserIconView icon;

        @BindView(R.id.bizColorIcon)
        ImageView bizColorIcon;

        @BindView(R.id.ctaTextView)
        TextView ctaTextView;

        @BindView(R.id.removeButton)
        ImageButton removeButton;

        public ResultViewHolder(SearchPage.SearchResultAdapter adapter, View itemView) {
            super(adapter, itemView);
        }

        /**
         * Climbs from the search page to its parent because AdsActionLauncher takes a
         * LayerFragment. Any other fragment is used as is, and nothing launches when the result is
         * null.
         */
        private void onCtaClicked(SearchPage.SearchResultAdapter adapter,  UserStory userStory, View view) {
            Analytics.track("Search_SuggestedAd_CTAClick");
            Fragment fragment = adapter.getFragment();
            if (fragment instanceof SearchPage) {
                fragment = fragment.getParentFragment();
            }
            if (fragment != null) {
                AdsActionLauncher.launch(getContext(), (LayerFragment) fragment, userStory.getLatestPost());
            }
        }

        private void updateNameMaxWidth() {
            name.setMaxWidth(getNameMaxWidth());
            // nickName may use the bizColorIcon width as well, since getNameMaxWidth already
            // subtracts that icon.
            nickName.setMaxWidth(getNameMaxWidth() + bizColorIcon.getWidth());
        }

        public int getNameMaxWidth() {
            // Takes away the icon plus 24dp, then the visible action (CTA or remove button plus
            // 24dp, or 16dp when neither shows), then the biz icon. At density 1, with a 400 row,
            // a 48 icon, an 80 CTA shown and a 20 biz icon: 400 - 72 - 104 - 20 = 204.
            return backgroundLayout.getWidth() - (icon.getWidth() + DisplayUtils.dpToPx(24.0F))
                    - (ctaTextView.isShown() ? ctaTextView.getWidth() + DisplayUtils.dpToPx(24.0F) :
                        (removeButton.isShown() ? (removeButton.getWidth() + DisplayUtils.dpToPx(24.0F)) : DisplayUtils.dpToPx(16.0F)))
                    - bizColorIcon.getWidth();
        }

        @Override
        public void bindItem(SearchPage.SearchResultAdapter adapter, int viewType, UserStory userStory) {
            User user = userStory.getUser();
            name.setText(user.uid);
            // The name view shows the uid and is hidden when the uid is empty.
            name.setVisibility(TextUtils.isEmpty(user.uid) ? View.GONE : View.VISIBLE);
            nickName.setText(user.name);

            Campaign campaign = userStory.getCampaign();
            // campaign must be non-null here, because inCampaign is called for this log line
            // before any check.
            Logger.debug(TAG, "onBindChildViewHolder viewType: " + viewType + " " + userStory.getUser().uid + " campaign.inCampaign():" + campaign.inCampaign());
            int currentActionMode = 0;
            // View types 2 to 10, and any at or below 0, may show a sponsored label and CTA; type
            // 1 and types above 10 get the remove button.
            if (viewType != 1 && viewType <= 10) {
                if (campaign.inCampaign()) {
                    nickName.setText(adapter.getString(R.string.sponsored));
                    // A campaign without an action type stays in mode 0: the Sponsored label
                    // shows, but no button.
                    if (!campaign.getActionType().isEmpty()) {
                        currentActionMode = 2;
                        ctaTextView.setText(AdsActionLauncher.getActionText(getContext(), campaign.getActionType()));
                        ctaTextView.setOnClickListener(v -> onCtaClicked(adapter, userStory, v));
                    }
                } else {
                    nickName.setText(user.name);
                }
            } else {
                currentActionMode = 1;
                nickName.setText(user.name);
            }

            setActionMode(currentActionMode);

            icon.setUser(user);
            bizColorIcon.setVisibility(user.isShowBizIcon() ? View.VISIBLE : View.GONE);
        }

        public void setActionMode(int mode) {
            // 0: NONE, 1: REMOVE, 2: CTA
            switch(mode) {
                case 0:
                    removeButton.setVisibility(View.GONE);
                    ctaTextView.setVisibility(View.GONE);
                    break;
                case 1:
                    removeButton.setVisibility(View.VISIBLE);
                    ctaTextView.setVisibility(View.GONE);
                    break;
                case 2:
                    removeButton.setVisibility(View.GONE);
                    ctaTextView.setVisibility(View.VISIBLE);
                    break;
            }
            // Posted to run later on the UI thread rather than inside bindItem, so the width
            // update reads sizes after the visibility change.
            name.post(() -> updateNameMaxWidth());
        }
    }
}
