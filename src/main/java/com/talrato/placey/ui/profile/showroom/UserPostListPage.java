/*
 * Lists one user's posts in a three-column grid and hands a tapped post back to the fragment that
 * opened this page. show starts the page only when the network is connected, and newInstance
 * stores the profile as a JSON string that onCreate parses back with Gson. onFragmentCreated
 * builds the grid and queues the first load; loadPosts then requests page after page through a
 * shared paginator until the profile's post count is reached or a page is empty. Tapping a post
 * finishes the page with RESULT_OK and the post wrapped under "data". ChatManager is told not to
 * show while this page is visible and is allowed again when it is hidden.
 */
package com.talrato.placey.ui.profile.showroom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.service.core.ChatManager;
import com.talrato.placey.ui.profile.showroom.adapter.UserPostAdapter;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.PostApi;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import org.parceler.Parcels;

import java.util.List;
import java.util.Locale;

public class UserPostListPage extends LayerFragment {
    private static final String TAG = UserPostListPage.class.getSimpleName();

    @BindView(R.id.user_post_listview)
    RecyclerView userPostListView;

    @BindView(R.id.action_bar)
    HapticActionBar actionBar;
    private UserPostAdapter postAdapter;

    private UserProfile profile;
    /**
     * Pages hold 30 posts each; after every non-empty page the boundary moves by post id, so the
     * next request continues past it.
     */
    private Pagination<String> paginator = Pagination.create(30);

    public UserPostListPage() {
    }

    /**
     * The profile goes in the page's arguments as JSON (its own parcel form keeps none of its
     * fields), so a page the system recreates still has it.
     */
    private static UserPostListPage newInstance(UserProfile profile) {
        UserPostListPage page = new UserPostListPage();
        Bundle args = new Bundle();
        // onCreate parses this string with Gson into a UserProfile, so the toString output has to
        // be that JSON form.
        args.putString("profile", profile.toString());
        page.setArguments(args);

        return page;
    }

    private void loadPosts(boolean first) {
        // A detached page stops the chain, since each loaded page calls loadPosts again.
        if(!isAdded()) {
            return;
        }

        PostApi.queryUserPosts(profile.getUser().id, paginator).then(new ApiCallback<List<Post>>() {
            @Override public void onCompleted(final List<Post> items) {
                runOnMainThread(()->handleResult(first, items));
            }

            @Override
            public void onError(ResponseException e) {
                Logger.error(e);
                // On an error the grid is emptied, which drops the pages loaded earlier in the
                // chain.
                runOnMainThread(() -> handleError());
            }

            private void handleError() {
                postAdapter.clearItems();
            }

            private void handleResult(boolean first, List<Post> posts) {
                // On a first load the old items are cleared only when the new result arrives, so
                // the grid keeps showing them until then.
                if (first) {
                    postAdapter.clearItems();
                }

                Logger.debug(TAG, "queryFeeds:" + profile.getUser().id + ":" + posts.size() + ", first: " + first);

                if (!posts.isEmpty()) paginator.updateBoundary(posts, post -> post.id);
                postAdapter.appendItems(posts);

                // Keep loading until all of the user's posts are listed or a page comes back empty
                if (!posts.isEmpty() && postAdapter.getItemCount() < profile.getCount().getPostCount()) {
                    loadPosts(false);
                } else {
                    // Once the count is reached or a page is empty, the paginator reports no more pages.
                    paginator.setHasMore(false);
                }
            }
        });
    }

    private void refreshPosts() {
        loadPosts(true);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onPostClick(View view, int position) {
        Post post = postAdapter.getItem(position);
        Bundle args = new Bundle();
        // The caller receives the tapped post wrapped with Parceler under "data", together with
        // RESULT_OK.
        args.putParcelable("data", Parcels.wrap(post));
        finishFragment(Activity.RESULT_OK, args);
    }

    public static void show(LayerFragment layerFragment, int requestCode, UserProfile profile) {
        // While offline, nothing opens.
        if(NetworkUtils.isConnected(layerFragment.getContext())) {
            layerFragment.startFragmentForResult(newInstance(profile), requestCode, null);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_framys_page;
    }

    private void bindPostClickListener() {
        postAdapter.setItemListener((view, position) -> onPostClick(view, position));
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);

        postAdapter = new UserPostAdapter(this, Lists.newArrayList());

        // Three columns with 1.5dp spacing between the cells.
        userPostListView.setLayoutManager(new AppGridLayoutManager(getContext(), 3));
        userPostListView.setItemAnimator(new DefaultItemAnimator());
        userPostListView.addItemDecoration(new AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(1.5f), false));
        userPostListView.setAdapter(postAdapter);

        bindPostClickListener();

        // The first load is posted to the handler, so it runs after setup finishes.
        postToHandler(() -> refreshPosts());

        actionBar.setTitle(R.string.my_videos);
        actionBar.setSubtitleVisible(true);
        // Counts of 0 or 1 use the talrato string, and 2 or more use videos. Locale.ENGLISH keeps
        // the number's digits the same in every locale.
        actionBar.setSubTitle(String.format(Locale.ENGLISH, "%d %s", profile.getCount().getPostCount(), getString(profile.getCount().getPostCount() <= 1 ? R.string.talrato : R.string.videos)));
        // Button 0 is the back button, which leads to onBackPressed.
        actionBar.setButtonClickListener(0, (View v) -> onBackClick(v));
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();

        ChatManager.getInstance().setCanShow(true);
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();

        ChatManager.getInstance().setCanShow(false);
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        // The page has its own action bar, so the shared toolbar's navigation and actions are
        // turned off.
        toolbar.setNavigationEnabled(false);
        toolbar.clearActions();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the page was created without arguments; newInstance always
        // sets them.
        profile = new Gson().fromJson(requireArguments().getString("profile"), UserProfile.class);
    }
}
