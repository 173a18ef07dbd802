/*
 * Shows a challenge's posts either as a three-column grid or as a single-column list, and picks
 * one after the feed loads. The open method stores the challenge on the page and in its arguments,
 * and onCreate restores it from the arguments when the field is null. onFragmentCreated builds
 * both adapters and wires their clicks, and onLoadData fetches feeds through loadPosts, which
 * fills both adapters and switches which list is visible. Tapping a post opens a PostListPage over
 * the non-null feeds. When that viewer reports back through onPostAction, the grid scrolls toward
 * the last viewed post and the close animation starts from that item's bounds on screen.
 */
package com.talrato.placey.ui.challenge;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.FragmentLookup;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.Challenge;
import com.talrato.placey.model.feed.Feed;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.challenge.adapter.ChallengePostAdapter;
import com.talrato.placey.ui.challenge.adapter.ChallengeSinglePostAdapter;
import com.talrato.placey.ui.common.LoginDialogs;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ViewAnimations;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.FeedApi;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ChallengePostsPage extends LayerFragment implements PostCubePresenter.OnPostActionListener {
  private static final String TAG = ChallengePostsPage.class.getSimpleName();

  private Challenge challenge;
  private ChallengePostAdapter postAdapter;
  private ChallengeSinglePostAdapter singlePostAdapter;
  /**
   * Tags this page's menu items with their own group, so onOptionsItemSelected can tell them apart
   * from items added by other fragments.
   */
  private final int menuGroupId = hashCode();
  /**
   * Index of the tapped feed within the non-null feed list. openPostViewer sets it, and
   * onPostAction reads it to work out how far to scroll the grid.
   */
  private int currentPosition = 0;
  /**
   * Passed to every getChallengeFeeds call in loadPosts, so the same instance is kept for as long
   * as the page lives.
   */
  private Pagination<String> recentRequestIds = Pagination.create(30);

  @BindView(R.id.challenge_post_listview) RecyclerView challengePostList;
  @BindView(R.id.challenge_single_post_listview) RecyclerView challengeSinglePostList;
  @BindView(R.id.view_upload) View uploadView;

  @Override
  public int getLayoutResId() {
    return R.layout.challenge_posts_page;
  }

  private void bindListeners() {
    uploadView.setOnClickListener(v -> onUploadClick());

    postAdapter.setListener(feed -> openPostViewer(feed, postAdapter.getFeeds()));
    // Uses the grid adapter's feed list even for the single list; loadPosts gives both adapters
    // the same feeds, so the indices agree.
    singlePostAdapter.setClickListener(feed -> openPostViewer(feed, postAdapter.getFeeds()));
  }

  private void setupLists() {
    postAdapter = new ChallengePostAdapter(this, Lists.newArrayList(), challenge);
    // On an empty list this gives two slots: addHeaderPlaceholder inserts the header at 0, then
    // padWithPlaceholders finds (1 - 1) % 3 = 0 fillers needed and appends only the footer at 1.
    postAdapter.addHeaderPlaceholder();
    postAdapter.padWithPlaceholders();
    int spanCount = 3;
    GridLayoutManager glm = new GridLayoutManager(getContext(), spanCount);
    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // The header (position 0) and footer (last position) span all three columns; every feed or
        // filler cell takes one column.
        boolean isFirstOrLast = position == 0 || position == postAdapter.getItemCount() - 1;
        return isFirstOrLast ? spanCount : 1;
      }
    });
    challengePostList.setLayoutManager(glm);
    challengePostList.setItemAnimator(new DefaultItemAnimator());
    challengePostList.addItemDecoration(
        new AppRecyclerView.GridSpacingItemDecoration(spanCount, DisplayUtils.dpToPx(1.5f), false, 1));
    challengePostList.setAdapter(postAdapter);

    singlePostAdapter = new ChallengeSinglePostAdapter(this, Lists.newArrayList(), challenge);
    singlePostAdapter.prependHeaderPlaceholder();
    singlePostAdapter.appendPlaceholder();
    challengeSinglePostList.setLayoutManager(new LinearLayoutManager(getContext()));
    challengeSinglePostList.setItemAnimator(new DefaultItemAnimator());
    challengeSinglePostList.setAdapter(singlePostAdapter);
  }

  @Override
  public void onLoadData() {
    loadPosts(challenge).then(
        new ApiCallback<List<Feed>>() {
          @Override
          public void onCompleted(List<Feed> feeds) {
            setLoadCompleted(true);
          }
        });
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // open sets the field directly; the arguments are the fallback when the fragment is recreated
    // and the field starts out null.
    if (challenge == null && getArguments() != null) {
      challenge = Parcels.unwrap(getArguments().getParcelable("challenge"));
    }
    setBottomNavigationShown(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // When nested in a parent fragment, any items already in the menu are removed so that only
    // this page's item shows.
    if (getParentFragment() != null) menu.clear();

    // The one item, identified by this page's group and id 0x1010, opens ChallengeTutorialPage in
    // onOptionsItemSelected.
    menu.add(menuGroupId, 0x1010, 0, R.string.settings)
        .setIcon(R.drawable.question_btn)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items from other groups go straight to the superclass without any tracking.
    if (menuGroupId != item.getGroupId()) return super.onOptionsItemSelected(item);
    if (item.getItemId() == 0x1010) {
      Analytics.trackEvent("Challenge", "ChallengeInfo");
      Analytics.logEvent("Challenge_Info");
      ChallengeTutorialPage.open(this);
    }
    return super.onOptionsItemSelected(item);
  }

  public static void open(LayerFragment parent, Challenge challenge) {
    // Does nothing at all when there is no network connection.
    if (!NetworkUtils.isConnected(parent.getContext())) return;

    ChallengePostsPage postsPage = new ChallengePostsPage();
    // challenge must be set before the page is shown; onInvalidateToolbar, onFragmentCreated and the
    // adapters all dereference it.
    postsPage.challenge = challenge;
    Bundle args = new Bundle();
    args.putParcelable("challenge", Parcels.wrap(challenge));
    postsPage.setArguments(args);
    parent.startFragment(postsPage);
  }

  @Override
  public void onInvalidateToolbar(AppToolbar ab) {
    super.onInvalidateToolbar(ab);
    ab.setTitle(challenge.getTitle());
  }

  @Override
  public void onFragmentCreated(View root, Bundle savedInstanceState) {
    super.onFragmentCreated(root, savedInstanceState);
    Analytics.trackScreen("ChallengeView_" + challenge.getId());
    setupLists();
    bindListeners();
  }

  private ApiCallback<List<Feed>> loadPosts(Challenge challenge) {
    return FeedApi.getChallengeFeeds(challenge.getId(), recentRequestIds).then(new ApiCallback<List<Feed>>() {
      @Override
      public void onCompleted(final List<Feed> feeds) {
        runOnMainThread(
            () -> {
              postAdapter.setItems(feeds);

              singlePostAdapter.setItems(feeds);
              // The counts exclude the null slots. With zero or one feed, the single-post list
              // shows; with two or more, the grid shows. For example, 1 feed gives size 1, which
              // is <= 1, so the list is used.
              if (postAdapter.getFeeds().size() <= 1) {
                challengePostList.setVisibility(View.GONE);
                challengeSinglePostList.setVisibility(View.VISIBLE);
              } else {
                challengePostList.setVisibility(View.VISIBLE);
                challengeSinglePostList.setVisibility(View.GONE);
              }
            });

        // Hands the feeds to callbacks chained on the returned ApiCallback, such as the one in
        // onLoadData.
        complete(feeds);
      }
    });
  }

  public void openPostViewer(Feed feed, List<Feed> feeds) {
    // Index within the non-null feeds; it is -1 if the feed is absent.
    currentPosition = feeds.indexOf(feed);

    Bundle args = new Bundle();
    args.putInt("position", currentPosition);

    PostListPage<String> viewer = new PostListPage<>();
    viewer.setViewSource("challenge_post");
    // The posts keep the order of the feeds, so the "position" argument points at the tapped post.
    viewer.posts = new ArrayList<>(Lists.transform(feeds, Feed::toPost));
    viewer.feedSource = Pagination.create(30);

    setPostPage(viewer);
    startPostPage(args);
    Analytics.logEvent("Challenge", feed.isOfficial() ? "VideoPlaySample" : "VideoPlayOtherUsers", challenge.getId());

    final Bundle bundle = new Bundle();
    bundle.putString("challenge", challenge.getId());
    Analytics.logEvent(feed.isOfficial() ? "Challenge_SampleVideo" : "Challenge_UserVideo", bundle);
  }

  @Override
  public void onPostAction(PostCubePresenter<?, ?> presenter, String key, Bundle data) {
    Logger.log(TAG, "onClosePresenter [" + this + "] " + key);

    Object currentItem = Parcels.unwrap(data.getParcelable("current_item"));
    // A null key, a key without "challenge_post", or a current item that is not a Feed (null
    // included) closes the viewer without scrolling or animating from an item.
    if (TextUtils.isEmpty(key) || !key.contains("challenge_post") || !(currentItem instanceof Feed)) {
      if (presenter != null) presenter.closeWithView(this, getView());
      return;
    }
    Feed currentFeed = (Feed) currentItem;

    // In the grid this is the adapter position, which is the feed index + 1 because of the header.
    // It shadows the field, so this.currentPosition below still holds the feed index saved by
    // openPostViewer.
    int currentPosition = challengePostList.getVisibility() == View.VISIBLE ? postAdapter.getFeedPosition(currentFeed) :
        singlePostAdapter.getFeedPosition(currentFeed);
    if (challengePostList.getVisibility() == View.VISIBLE) {
      // Example: the viewer opened at feed index 0 (field 0) and closed on index 5 (adapter
      // position 6), so rowDiff = 5 / 3 - 0 / 3 = 1 row of 160dp, the thumbnail height set
      // in ChallengePostAdapter.
      int rowDiff = (currentPosition - 1) / 3 - this.currentPosition / 3;
      challengePostList.scrollBy(0, rowDiff * DisplayUtils.dpToPx(160));
    }
    // After 500 ms, finds the PostListPage; if it is no longer present, nothing is animated.
    postDelayed2(() -> {
      PostListPage postFragment = (PostListPage) FragmentLookup.findFragment(getHostFragmentManager(), PostListPage.TAG);
      if (postFragment == null) return;
      AppRecyclerView.ItemViewHolder viewHolder = (AppRecyclerView.ItemViewHolder) (
        challengePostList.getVisibility() == View.VISIBLE ? challengePostList.findViewHolderForAdapterPosition(currentPosition) :
        challengeSinglePostList.findViewHolderForAdapterPosition(currentPosition)
      );
      // The view holder is null when that position has no attached view. In that case the close
      // animation starts from the center instead of from the item's visible bounds.
      if (viewHolder != null) {
        Rect bounds = new Rect();
        viewHolder.itemView.getGlobalVisibleRect(bounds);
        ViewAnimations.closeVideoPageFromRect(this, postFragment, bounds, null);
      } else ViewAnimations.closeVideoPageFromCenter(this, postFragment, null);
    }, 500L);
  }

  public void onUploadClick() {
    // While any publish task is still uploading, a dialog is shown instead of the studio launch;
    // the analytics below are logged in both cases.
    if (Publisher.getInstance(getContext()).listTasks().stream().anyMatch(t -> t.isUploading())) {
      LoginDialogs.publishingDialog(getContext()).show();
    } else
      LocalBroadcast.send(getContext(), new Intent("ev.launchStudio")
          .putExtra("open_gallery", true)
          .putExtra("challenge", Parcels.wrap(challenge))
          .putExtra("publish_from", "challenge"));

    Analytics.logEvent("Challenge", "PostClick", challenge.getId());
    Bundle bundle = new Bundle();
    bundle.putString("challenge", challenge.getId());
    Analytics.logEvent("Challenge_Upload", bundle);
  }
}
