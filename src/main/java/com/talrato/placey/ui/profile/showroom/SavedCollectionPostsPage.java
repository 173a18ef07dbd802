/*
 * Shows the posts of one saved collection as a three-column grid and pages through them from the
 * server until no page is left. A load starts from a handler post after view setup, from
 * pull-to-refresh, or from one of three broadcast actions. Each load clears the grid, resets the
 * pagination and chains fetchPosts calls, appending each result and then requesting the next page,
 * while the loading flag makes overlapping loads return early. Tapping a post opens a post list
 * page over the posts already loaded, and post actions from that page animate it closed toward the
 * matching grid cell.
 */
package com.talrato.placey.ui.profile.showroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.app.stream.Stream;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.FragmentLookup;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.placey.ui.profile.showroom.adapter.ShowroomPostAdapter;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.ViewAnimations;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.ShowroomApi;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class SavedCollectionPostsPage extends LayerFragment implements PostCubePresenter.OnPostActionListener {

    @BindView(R.id.collection_post_swipe_container) AppSwipeRefreshLayout showroomPostLayout;
    @BindView(R.id.collection_post_listview) RecyclerView showroomPostList;

    private ShowroomPostAdapter postAdapter;

    /**
     * Recreated at the start of every load, so each load, including refreshes, starts from the
     * first page.
     */
    private Pagination<String> paginator = Pagination.create(30);

    private ShowroomInfo showroomInfo;
    private User user;
    /**
     * Set by loadShowroom and cleared only when fetchPosts finds no more pages or the showroom is
     * null; while it is set, further load requests are ignored.
     */
    private boolean loading = false;

    @Override
    public int getLayoutResId() {
        return R.layout.collection_posts_page;
    }

    @Override
    public void onDestroyFragment(View fragmentView) {
        super.onDestroyFragment(fragmentView);
        showroomPostLayout.setOnRefreshListener(null);
        showroomPostLayout.setOnLoadListener(null);
    }

    @Override
    public void onFragmentCreated(View container, Bundle bundle) {
        super.onFragmentCreated(container, bundle);
        initViews();
        bindAdapterListeners();
        // The receiver's switch handles exactly these three actions.
        registerAlwaysReceiver(showroomReceiver,
                "ev.ShowroomChanged",
                "ev.ShowroomPostChanged",
                "ev.FeedUpdated");
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        // Dereferences showroomInfo, so it must be set before the toolbar is invalidated.
        toolbar.setTitle(showroomInfo.getSrmN());
    }

    private void reload() {
        loadShowroom(showroomInfo);
    }

    private void bindAdapterListeners() {
        postAdapter.setItemListener((view, position) -> onPostItemClick(view, position));
    }

    private void initViews() {
        postAdapter = new ShowroomPostAdapter(this, Lists.newArrayList());

        // The swipe gesture and load-more are disabled here; the refresh indicator is driven only
        // by loadShowroom and fetchPosts.
        showroomPostLayout.setEnabled(false);
        showroomPostLayout.setLoadEnabled(false);
        showroomPostLayout.setOnRefreshListener(this::onRefresh);
        AppGridLayoutManager mLayoutManager = new AppGridLayoutManager(getContext(), 3);
        showroomPostList.setLayoutManager(mLayoutManager);
        showroomPostList.setItemAnimator(new DefaultItemAnimator());
        // Three columns to match the layout manager's span count, with 1.5 dp of spacing.
        showroomPostList.addItemDecoration(new AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(1.5f), false));
        showroomPostList.setAdapter(postAdapter);

        // Passed to postToHandler rather than called directly, so the first load does not start
        // inside initViews itself.
        postToHandler(this::reload);
    }

    /**
     * A null showroom empties the grid and resets the flag; otherwise a call made while a chain is
     * running does nothing, so a refresh during paging is dropped rather than restarted.
     */
    private void loadShowroom(ShowroomInfo si) {
        if(si == null) {
            loading = false;
            postAdapter.clearItems();
            return;
        }

        if(loading) return;

        loading = true;
        showroomPostLayout.setRefreshing(true);

        // The adapter gets the new showroom before its items are cleared, and a fresh paginator
        // with a page size of 30 makes the chain start from the first page.
        postAdapter.onShowroomInfoChanged(si);
        postAdapter.clearItems();
        paginator = Pagination.create(30);
        fetchPosts(si);
    }

    private void fetchPosts(ShowroomInfo si) {
        if(!isAdded()) return;

        // End of the chain: this is the only place where a started load clears the indicator and
        // the flag.
        if(!paginator.hasMore()) {
            showroomPostLayout.setRefreshing(false);
            loading = false;
            return;
        }

        ShowroomApi.getShowroomPosts(user.id, si.srmId, si.type, paginator).then(new ApiCallback<List<Post>>() {
            @Override
            public void onCompleted(List<Post> posts) {
                // The callback's result is moved to the main thread before any view or adapter is
                // touched.
                runOnMainThread(() -> applyResult(posts, si));
            }

            // keeps loading pages until the pagination has no more
            private void applyResult(List<Post> posts, ShowroomInfo si) {
                showroomPostLayout.setRefreshing(false);
                // The loading flag stays set until fetchPosts reaches the end of the chain.
                List<Post> all = new ArrayList<>(postAdapter.getItems());
                all.addAll(posts);
                postAdapter.replaceItems(all);
                // Recursing here requests the next page; the chain ends at the hasMore check
                // above.
                fetchPosts(si);
            }
        });
    }

    /**
     * Runs after the delayed scroll; if the cell still has no view holder, the page closes from
     * the screen centre instead.
     */
    private void animateReturnToPost(int position, Rect rect, PostListPage postPage) {
        RecyclerView.ViewHolder viewHolder = (AppRecyclerView.ItemViewHolder)showroomPostList.findViewHolderForAdapterPosition(position);
        if(viewHolder != null) {
            viewHolder.itemView.getGlobalVisibleRect(rect);
            ViewAnimations.closeVideoPageFromRect(this, postPage, rect, null);
        } else {
            ViewAnimations.closeVideoPageFromCenter(this, postPage, null);
        }
    }

    private void refreshAdapter() {
        postAdapter.notifyDataSetChanged();
    }

    private void onPostItemClick(View view, int position) {
        openPostPage(position, postAdapter.getItems());
    }

    private void onRefresh() {
        loadShowroom(showroomInfo);
    }

    public void openPostPage(int position, final List<Post> posts) {
        if(showroomInfo != null) {
            UserPrefs.getInstance(getContext()).saveShowroomInfo(showroomInfo);
        }

        Bundle bundle = new Bundle();
        // The post page gets the tapped grid position minus one, e.g. a tap on position 5 passes
        // 4.
        bundle.putInt("position", position-1);

        List<Post> fps = new ArrayList<>(posts);
        // The page size equals the list size, and the feed loader only marks the query complete,
        // so the post page shows just the copied posts and never fetches more.
        Pagination<String> pagination = Pagination.create(fps.size());

        PostListPage<String> postPage = new PostListPage<>();
        postPage.posts = new ArrayList<>(fps);
        postPage.feedSource = pagination;
        postPage.setFeedLoader((cp, callback) -> {
            Logger.debug("[openShowroomPostVideoPage] pagination: " + String.valueOf(cp));
            postPage.setQueryComplete();
            return;
        });
        startFragmentForResult(postPage, PostListPage.REQUEST_CODE, bundle);
    }

    @Override
    public void deliverResult(int requestCode, int resultCode, Bundle data) {
        super.deliverResult(requestCode, resultCode, data);
        // The grid is refreshed when the opened post page closes.
        if (requestCode == PostListPage.REQUEST_CODE) refreshAdapter();
    }

    @Override
    public void onPostAction(PostCubePresenter<?, ?> cubePresenter, String action, Bundle bundle) {
        // The post currently shown on the post page is matched back to its grid index to choose
        // where the close animation ends.
        Post post = Parcels.unwrap(bundle.getParcelable("current_item"));
        int index = postAdapter.indexOfItem(post);
        PostListPage postPage = (PostListPage) FragmentLookup.findFragment(getHostFragmentManager(), PostListPage.TAG);
        if(index >= 0) {
            RecyclerView.ViewHolder viewHolder = (AppRecyclerView.ItemViewHolder) showroomPostList.findViewHolderForAdapterPosition(index);
            Rect rect = new Rect();
            if(viewHolder != null) {
                viewHolder.itemView.getGlobalVisibleRect(rect);
                ViewAnimations.closeVideoPageFromRect(this, postPage, rect, null);
            } else {
                // scroll the item into view first, then animate back to it
                showroomPostList.scrollToPosition(index);
                // The empty rect is filled by animateReturnToPost once the scroll has had 100 ms
                // to lay out the target cell.
                postDelayed2(() -> animateReturnToPost(index, rect, postPage), 100L);
            }
        } else {
            ViewAnimations.closeVideoPageFromCenter(this, postPage, null);
        }
    }

    private final BroadcastReceiver showroomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ev.ShowroomChanged":
                    // A missing "refresh" extra counts as true, so only an explicit false skips
                    // the reload.
                    if(intent.getBooleanExtra("refresh", true)) {
                        loadShowroom(showroomInfo);
                    }
                    break;

                case "ev.ShowroomPostChanged":
                    loadShowroom(showroomInfo);
                    break;

                case "ev.FeedUpdated":
                    final Post data = Parcels.unwrap(intent.getParcelableExtra("data"));
                    // a deleted post that is in this collection lowers its count
                    if(data != null && "delete".equals(intent.getStringExtra("action"))) {
                        // The break means the count drops by at most one, even if the post appears
                        // more than once.
                        int i=0;
                        for(int len=postAdapter.getItemCount(); i<len; ++i) {
                            if(data.equals(postAdapter.getItem(i))) {
                                showroomInfo.count -= 1;
                                break;
                            }
                        }
                    }
                    // Reloads on every FeedUpdated action, not only on deletes.
                    loadShowroom(showroomInfo);
                    break;

                default:
                    break;
            }
        }
    };
}
