/*
 * Lists the signed-in user's posts in a three-column grid, where tapping a post toggles its
 * selection. The toolbar delete action, after a confirmation dialog, deletes the selected posts
 * one request at a time. Loading pages through the user's posts until the grid holds the profile's
 * post count or a page comes back empty. A broadcast receiver keeps cells current: changed posts
 * are refetched for their collect flag, and upload events drive each visible cell's progress wheel
 * and retry icon. Each deleted post is announced with an ev.FeedUpdated broadcast, and all deleted
 * posts leave the grid together once the batch ends.
 */
package com.talrato.placey.ui.engineering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.PostApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class DeletePostPage extends LayerFragment {

  public static final String TAG = DeletePostPage.class.getSimpleName();
  /**
   * A group id for this instance, so onOptionsItemSelected can tell its own item apart from items
   * other fragments add to the same menu.
   */
  private final int menuGroupId = hashCode();

  @BindView(R.id.swipe_container) AppSwipeRefreshLayout mSwipeContainer;
  @BindView(R.id.list_view) RecyclerView mListView;

  private ItemAdapter adapter;
  private ProgressDialog progressDialog;

  /**
   * Page size 30; the boundary is updated from each page before the next one is requested.
   */
  private Pagination<String> pager = Pagination.create(30);

  /**
   * Selection is kept in each Post's _isSelected flag, not in the adapter, so startDelete reads it
   * back from the items.
   */
  static class ItemAdapter extends AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder> {
    public ItemAdapter(Fragment fragment, List<Post> source) {
      super(fragment, source);
    }

    @Override public void onBindViewHolder(AppRecyclerView.ItemViewHolder ih, int position) {
      final Post item = getItem(position);
      final ItemViewHolder holder = (ItemViewHolder) ih;
      holder.bind(item);
      holder.retry.setTag(item.id);
      FeedUtils.loadThumbnail(getContext(), item.displayResources, holder.thumbnail);
      holder.collected.setVisibility(item._isSelected ? View.VISIBLE : View.GONE);
      // The retry icon is hidden on every bind; upload state reaches a cell only through the
      // receiver while that cell is on screen.
      holder.retry.setVisibility(View.GONE);
      holder.setOnItemClickListener((view, position1) -> toggleSelection(view, position1));
    }

    /**
     * Flips the post's flag and rebinds that cell, which shows or hides its check mark.
     */
    private void toggleSelection(View view, int position) {
      ((Post) getItem(position))._isSelected = !((Post) getItem(position))._isSelected;
      notifyItemChanged(position);
    }

    @Override public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup vh, int viewType) {
      return new ItemViewHolder(inflateView(vh, R.layout.talrato_view));
    }

    static class ItemViewHolder extends AppRecyclerView.ItemViewHolder {
      @BindView(R.id.post_image) ImageView thumbnail;
      @BindView(R.id.imageview_collected) ImageView collected;
      @BindView(R.id.imageview_retry) ImageView retry;
      @BindView(R.id.progress_wheel) ProgressWheel progress;

      /**
       * All three overlays start hidden; the bound fields are used right after super, so binding
       * must be done there.
       */
      public ItemViewHolder(View itemView) {
        super(itemView);
        collected.setImageResource(R.drawable.custom_face_icon_check);
        collected.setVisibility(View.GONE);

        retry.setImageResource(R.drawable.popin_icon_24);
        retry.setAlpha(0.5f);
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
      }

      public void bind(Post item) {
      }
    }
  }

  /**
   * Opens the page only when a network is connected; otherwise nothing happens and no message is
   * shown.
   */
  public static void show(LayerFragment from) {
    if (NetworkUtils.isConnected(from.getContext())) {
      from.startFragment(new DeletePostPage());
    }
  }

  @Override public void onDestroyFragment(View view) {
    super.onDestroyFragment(view);
    mSwipeContainer.setOnLoadListener(null);
  }

  @Override public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);

    mSwipeContainer.setEnabled(false);
    // Pull-to-refresh is off; the container's load callback reloads from the first page through
    // reloadFeeds.
    mSwipeContainer.setOnLoadListener(this::reloadFeeds);

    final AppGridLayoutManager layoutMgr = new AppGridLayoutManager(getContext(), 3);
    mListView.setLayoutManager(layoutMgr);
    mListView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
    mListView.setAdapter(adapter);

    // Feeds the three actions handled in feedReceiver.
    registerAlwaysReceiver(feedReceiver, "ev.FeedUpdated", "ev.FeedUploading", "ev.ShowroomPostChanged");
  }

  @Override public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);
    toolbar.setTitle("Delete Posts");
  }

  @Override public void onLoadData() {
    super.onLoadData();
    postToHandler(this::showLoading);
    setLoadCompleted(true);
  }

  private void showLoading() {
    mSwipeContainer.setLoading(true);
  }

  /**
   * Each case reads its own extras; actions other than the three handled fall to the default and
   * are ignored.
   */
  private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "ev.FeedUpdated": {
          // The post is refetched instead of used as sent, and only its collect flag is copied
          // into the grid.
          Post post = org.parceler.Parcels.unwrap(intent.getParcelableExtra("data"));
          refreshPost(post.id);
          break;
        }
        case "ev.FeedUploading": {
          PublishTask task = org.parceler.Parcels.unwrap(intent.getParcelableExtra("data"));
          Publisher.UploadStatus status = (Publisher.UploadStatus) intent.getSerializableExtra("status");

          int position = adapter.indexOfItem(task.post);
          // Events for posts not in the list, or whose cell is not currently laid out, are
          // ignored.
          if (position < 0) return;
          ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) mListView.findViewHolderForAdapterPosition(position);
          if (holder == null) return;
          switch (status) {
            case PREPARE: {
              holder.retry.setVisibility(View.GONE);
              holder.progress.setVisibility(View.VISIBLE);
              holder.progress.setProgress(0);
              break;
            }
            case UPLOADING: {
              int percent = intent.getIntExtra("progress", 0);
              holder.progress.setVisibility(View.VISIBLE);
              // Scales the percent by 3.6, so 100 becomes 360 and 50 becomes 180.
              holder.progress.setProgress((int) (percent * 3.6f));
              break;
            }
            case SUCCESS: {
              holder.retry.setVisibility(View.GONE);
              holder.progress.setVisibility(View.GONE);
              break;
            }
            // Any other status shows the retry icon and hides the wheel.
            default: {
              holder.retry.setVisibility(View.VISIBLE);
              holder.progress.setVisibility(View.GONE);
              break;
            }
          }
          break;
        }
        case "ev.ShowroomPostChanged": {
          // Events without the id extra are ignored.
          if (intent.hasExtra("BUNDLE_KEY_POST_ID")) {
            String id = intent.getStringExtra("BUNDLE_KEY_POST_ID");
            refreshPost(id);
          }
          break;
        }
        default: {
          break;
        }
      }
    }
  };

  private void refreshPost(String postId) {
    PostApi.getPost(postId, "").then(new ApiCallback<Post>() {
      @Override public void onCompleted(Post post) {
        runOnMainThread(() -> updateFeedItem(post));
      }

      // Matches by Post.equals, copies only isCollect into the first match and rebinds that cell;
      // a post not in the grid changes nothing.
      private void updateFeedItem(Post post) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
          Post item = adapter.getItem(i);
          if (item.equals(post)) {
            item.isCollect = post.isCollect;
            adapter.notifyItemChanged(i);
            break;
          }
        }
      }
    });
  }

  /**
   * The dialog arguments are unused; pressing the positive button starts the batch.
   */
  private void onDeleteConfirmed(DialogInterface dialog, int which) {
    startDelete();
  }

  private void startDelete() {
    // Gathers selected posts in grid order; with none selected, deletePosts dismisses the dialog
    // at once, since index 0 already reaches the size 0.
    ArrayList<Post> toDel = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      if (adapter.getItem(i)._isSelected) {
        toDel.add(adapter.getItem(i));
      }
    }
    // A dialog the user cannot cancel; its message counts progress, e.g. "2/5" while the second of
    // five posts is being deleted.
    progressDialog = ProgressDialog.show(getContext(), "Deleting Posts", "0/" + toDel.size(), false, false);
    deletePosts(toDel, 0);
  }

  /**
   * Deletes one post per call, recursing with index + 1 after each response. When the index passes
   * the end, every successfully deleted post in the batch is removed from the list.
   */
  private void deletePosts(ArrayList<Post> posts, final int index) {
    if (index >= posts.size()) {
      progressDialog.dismiss();

      // drop the deleted posts from the list
      for (Post deletedPost : posts) {
        // Nulls are the failed deletes set in handleDeleteResult and are skipped here.
        if (deletedPost != null) {
          adapter.removeItem(deletedPost);
        }
      }
      return;
    }

    progressDialog.setMessage((index + 1) + "/" + posts.size());
    // The next post is sent only from this reply's handler, so at most one delete is in flight.
    PostApi.deletePost(posts.get(index), true).then(new BooleanCallback() {
      @Override public void onSuccess(boolean completed) {
        runOnMainThread(() -> handleDeleteResult(completed, posts, index));
      }

      private void handleDeleteResult(boolean completed, ArrayList<Post> posts, int index) {
        if (completed) {
          // The broadcast is posted through the handler and carries the deleted post with action
          // "delete".
          postToHandler(() -> LocalBroadcast.send(ApplicationLoader.getInstance(),
              new Intent("ev.FeedUpdated").putExtra("action", "delete").putExtra("data", org.parceler.Parcels.wrap(posts.get(index)))));
        } else {
          // A post that failed to delete stays in the list.
          posts.set(index, null);
        }

        // Waits 200 ms before the next request; continueDeleting adds one to this index, e.g. 2
        // goes on to deletePosts with 3.
        postDelayed2(() -> continueDeleting(posts, index), 200L);
      }

      private void continueDeleting(ArrayList<Post> posts, int index) {
        DeletePostPage.this.deletePosts(posts, index + 1);
      }
    });
  }

  private void reloadFeeds() {
    loadFeeds(true);
  }

  /**
   * firtTime clears the grid only when the first page arrives, not before the request, so old
   * posts stay visible while it loads.
   */
  private void loadFeeds(final boolean firtTime) {
    // Stops paging once the fragment is detached.
    if (!isAdded()) return;

    final UserProfile userProfile = UserConfig.getUserProfile();
    // Needs a current profile with a user; the profile's post count later bounds paging.
    final User user = userProfile.getUser();

    PostApi.getUserPosts(user.id, pager).then(new ApiCallback<List<Post>>() {
      @Override public void onCompleted(final List<Post> posts) {
        runOnMainThread(() -> applyFeeds(firtTime, user, posts, userProfile));
      }

      private void applyFeeds(boolean firtTime, User user, List<Post> posts, UserProfile userProfile) {
        if (firtTime) {
          adapter.clearItems();
        }
        Logger.debug(TAG, "queryFeeds:" + user.id + ":" + posts.size() + ", first: " + firtTime);
        // Records this page's post ids in the pager before the next request is built from it.
        pager.updateBoundary(posts, post -> post.id);

        adapter.appendItems(posts);
        // Keeps requesting pages until the list holds at least the profile's post count or a page
        // comes back empty, so one load pages through all posts.
        if (posts.isEmpty() || adapter.getItemCount() >= userProfile.getCount().getPostCount()) {
          // With a post count of 70 and full pages of 30, the grid reaches 30 and 60 and requests
          // again, then reaches 70 on the third page and stops.
          pager.setHasMore(false);
        } else {
          // Later pages pass firtTime false, so they append.
          loadFeeds(false);
        }
      }

      @Override public void onError(ResponseException e) {
        Logger.error(e);
        // Any page error empties the whole grid, including pages already loaded.
        runOnMainThread(this::clearFeeds);
      }

      private void clearFeeds() {
        adapter.clearItems();
      }
    });
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter starts empty and is attached to the list in onFragmentCreated.
    adapter = new ItemAdapter(this, Lists.newArrayList());
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Inside a parent fragment, existing items are removed so only the delete action shows.
    if (getParentFragment() != null) {
      menu.clear();
    }

    MenuItem doneMi = menu.add(menuGroupId, 36880, 0, R.string.delete);
    doneMi.setIcon(R.drawable.check_button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Items from other groups go straight to the base class.
    if (menuGroupId != item.getGroupId()) return super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      case 36880: {
        // Deletion starts only from the positive button; dismissing the dialog does nothing.
        new AlertDialog.Builder(getContext())
            .setMessage("WARNING!\nVideos including PopIn Video will be deleted.\nAre you sure?")
            .setPositiveButton("Delete", (di, which) -> onDeleteConfirmed(di, which)).create().show();
        break;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public int getLayoutResId() {
    return R.layout.all_framys_page;
  }
}
