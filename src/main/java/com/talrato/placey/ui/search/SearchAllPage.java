/*
 * A search tab whose data source chains two requests. It searches users first, passes them to the
 * first consumer, and only then asks for hashtags, which go to the second consumer. Recent
 * searches and suggestions are always empty lists. One holder class and one layout bind both
 * result kinds. Clicks are dispatched by item type through the parent fragment, which is cast to
 * LayerFragment.
 */
package com.talrato.placey.ui.search;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.collect.Lists;
import com.talrato.app.function.Consumer;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.HashtagInfo;
import com.talrato.placey.model.search.SearchPlacesResult;
import com.talrato.placey.model.search.SearchUsersResult;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.common.search.SearchPage;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.util.UserUtils;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.RecommendApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The "All" tab of MapSearchPage: people and hashtags matching the query in one list, people
 * first. A person opens the profile, a hashtag its page. It keeps no recent searches of its own
 * (the other tabs do) and has no suggestions.
 */
public class SearchAllPage extends SearchPage<Object> {

    private static final String TAG = SearchAllPage.class.getSimpleName();

    @Override
    public List<Object> getRecentSearches() {
        // A new empty list is returned on each call.
        return Lists.newArrayList();
    }

    @Override
    public String getEmptyTitle() {
        return getString(R.string.no_matching_results);
    }

    @Override
    protected void onResultClick(View view, int viewType, Object result) {
        super.onResultClick(view, viewType, result);
        // The cast requires the page to sit inside a LayerFragment; any other parent type throws
        // ClassCastException.
        LayerFragment host = (LayerFragment) getParentFragment();
        // Item types other than UserStory and HashtagInfo get only the base click handling.
        if (result instanceof UserStory) {
            ProfilePageNew.openUser(host, ((UserStory) result).getUser(), "", "", "", null, false, false);
        } else if (result instanceof HashtagInfo) {
            FeedUtils.openHashtag(host, ((HashtagInfo) result).text);
        }
    }

    @Override
    public SearchResultAdapter createAdapter() {
        // Both the group list and the result list start empty.
        return new AllResultAdapter(this, Lists.newArrayList(), Lists.newArrayList());
    }

    @Override
    public CachedSuggestionSource<Object, Integer> createSuggestionSource() {
        // A page size of 10 is declared, but fetchResults ignores the query and the pagination. It
        // hands an empty list to first and never calls second.
        return new CachedSuggestionSource<Object, Integer>(this, Pagination.create(10)) {
            @Override
            public void fetchResults(String query, Pagination<Integer> source, Consumer<List<Object>> first, Consumer<List<Object>> second) {
                first.accept(Lists.newArrayList());
            }
        };
    }

    /** People come first (as soon as they arrive), then the hashtags. A failed request adds nothing. */
    @Override
    public SearchDataSource<Object, Integer> createDataSource() {
        // Pages hold 30 items and are keyed by "offset". Only the user search receives this
        // pagination.
        return new SearchDataSource<Object, Integer>(this, Pagination.create(30, "offset")) {
            @Override
            public void fetchResults(String query, Pagination<Integer> pagination, Consumer<List<Object>> first, Consumer<List<Object>> second) {
                RecommendApi.searchUsers(query, pagination).then(new ApiCallback<String>() {
                    @Override
                    public void onCompleted(String result) {
                        // The users are copied into an ArrayList of Object to fit the consumer's
                        // type. The hashtag request starts only after this succeeds, so a failed
                        // user search also means no hashtags.
                        first.accept(new ArrayList<Object>(SearchUsersResult.parse(result).getUserList()));
                        // This request carries only the query, not the pagination.
                        RecommendApi.searchHashtags(query).then(new ApiCallback<String>() {
                            @Override
                            public void onCompleted(String tags) {
                                // When second is null, the hashtags are dropped.
                                if (second != null) second.accept(new ArrayList<Object>(SearchPlacesResult.parse(tags).getHashtagList()));
                            }

                            @Override
                            public void onError(ResponseException e) {
                                // A failed hashtag request is only logged; the users already
                                // delivered stay shown.
                                Logger.error(e);
                            }
                        });
                    }

                    @Override
                    public void onError(ResponseException e) {
                        Logger.error(e);
                        // The consumer still receives an empty list, so this fetch ends with a
                        // result instead of leaving the page waiting.
                        first.accept(Lists.newArrayList());
                    }
                });
            }
        };
    }

    static class ResultViewHolder extends SearchPage.ResultViewHolder<Object> {
        final TextView title;
        final TextView subtitle;

        ResultViewHolder(SearchResultAdapter adapter, View view) {
            super(adapter, view);
            // Both result kinds reuse the hashtag layout: the hashtag view serves as the title and
            // the posts_count view as the subtitle.
            title = view.findViewById(R.id.hashtag);
            subtitle = view.findViewById(R.id.posts_count);
        }

        @Override
        public void bindItem(SearchResultAdapter adapter, int viewType, Object item) {
            if (item instanceof UserStory) {
                User user = ((UserStory) item).getUser();
                // A user row shows the user id as its title and the name, or blank, as its
                // subtitle. The headshot loads only when the base holder's icon exists.
                title.setText(user == null ? "" : user.id);
                subtitle.setText(user == null || TextUtils.isEmpty(user.name) ? "" : user.name);
                if (user != null && icon != null) UserUtils.loadHeadshot(icon.getContext(), user, icon);
            } else if (item instanceof HashtagInfo) {
                HashtagInfo info = (HashtagInfo) item;
                title.setText(adapter.getFormattedString(R.string.hashtag, info.text));
                // The subtitle is the compact form of the hashtag's post count, followed by a
                // space and the "posts" string.
                subtitle.setText(TextDecorator.formatCompactNumber(info.hashtagCount.postCount) + " " + adapter.getString(R.string.posts));
            }
        }
    }

    static class AllResultAdapter extends SearchPage.SearchResultAdapter<Object, ResultViewHolder> {
        AllResultAdapter(Fragment page, List<String> groups, List<List<Object>> results) {
            super(page, groups, results);
        }

        @Override
        public ResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
            // Every view type inflates the same layout.
            return new ResultViewHolder(this, inflateView(parent, R.layout.search_hashtag_result));
        }
    }
}
