/*
 * A page that shows a three-column grid of posts, loaded one page at a time through a
 * caller-supplied ItemLoader, with an optional full-width count cell at the top. open and
 * openWithGeoInfo create the page only while the network is connected, and they store the key,
 * loader and count provider on the instance. Loaded batches go from loadNextPage through
 * onItemsLoaded to showItems on the main thread. Tapping a tile opens PostListPage, which gets the
 * same pagination and can fetch more through requestPage. When the viewer closes, onPostAction
 * animates back toward the tapped tile. Local broadcasts keep each tile's upload state and
 * collected flag current.
 */
package com.talrato.placey.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.FragmentLookup;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.map.BaseMapPage;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.service.publish.Publisher;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ViewAnimations;
import com.talrato.placey.widget.AppGridLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.api.PostApi;
import com.google.common.base.Supplier;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@SuppressWarnings({"unchecked"})
public class ViewAllFramysPage<ItemType, PageType> extends LayerFragment implements PostCubePresenter.OnPostActionListener {
  public static final String TAG = ViewAllFramysPage.class.getSimpleName();

  @BindView(R.id.swipe_container) AppSwipeRefreshLayout swipeRefreshLayout;
  @BindView(R.id.recycler_view) RecyclerView listView;
  @BindView(R.id.addVideosButton) RelativeLayout addVideosButton;
  @BindView(R.id.actionbar) HapticActionBar actionBar;
  // Holds the loaded posts. When countProvider is set, position 0 is a placeholder post for the
  // count cell, so every real post sits one position later.
  private ItemAdapter adapter;
  // A single paging object used by loadNextPage and also handed to PostListPage as its feedSource.
  private final Pagination<PageType> pageRequest = Pagination.create(30);
  // A caller-supplied loader. Both loadNextPage and requestPage call it with itemKey.
  private ViewAllFramysPage.ItemLoader<ItemType, PageType> itemLoader;
  private ItemType itemKey;
  // When non-null, the grid shows a full-width count cell at position 0. The span lookup, the
  // spacing decoration, showItems, openItem and the count binding all check this field.
  private Supplier<Integer> countProvider;
  // Only openWithGeoInfo sets this field and post; uploadVideo broadcasts nothing unless both are
  // present.
  private GeoInfo geoInfo;
  private Post post;
  @Override public int getLayoutResId() { return R.layout.all_framys_page; }

  // Finds the tile of the post that was showing and animates the close toward that tile's
  // on-screen rectangle. It falls back to a close from the center when the post is not in the list
  // or when any step throws, for example when the bundle lacks current_item.
  @Override
  public void onPostAction(PostCubePresenter<?, ?> present, String tag, Bundle bundle) {
    PostListPage postPage = (PostListPage) FragmentLookup.findFragment(getHostFragmentManager(), PostListPage.TAG);

    try {
      Post item = Parcels.unwrap(bundle.getParcelable("current_item"));
      int index = adapter.indexOfItem(item);
      if (index >= 0) {
        // A null holder means the tile is off screen. The list then scrolls to it, and after 100
        // ms closePresenterAt tries again with the same empty Rect, which it fills only if the
        // tile now has a holder.
        AppRecyclerView.ItemViewHolder holder = (AppRecyclerView.ItemViewHolder) listView.findViewHolderForAdapterPosition(index);
        Rect rect = new Rect();
        if (holder != null) {
          holder.itemView.getGlobalVisibleRect(rect);
          ViewAnimations.closeVideoPageFromRect(this, postPage, rect, null);
        }
        else {
          // move to target first.
          listView.scrollToPosition(index);
          // wait for the scroll to take effect.
          postDelayed2(() -> closePresenterAt(index, rect, postPage), 100);
        }
      }
      else {
        Logger.debug(TAG, "onClosePresenter: cannot find matched item.");
        ViewAnimations.closeVideoPageFromCenter(this, postPage, null);
      }
    }
    catch (Exception ignored) {
      ViewAnimations.closeVideoPageFromCenter(this, postPage, null);
    }
  }

  // Only sets the loading and completed flags. The posts come from loadNextPage, and showItems
  // turns the loading indicator off again.
  @Override
  public void onLoadData() {
    swipeRefreshLayout.setLoading(true);
    setLoadCompleted(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts with an empty list; the first showItems call decides whether the count placeholder
    // goes in first.
    adapter = new ItemAdapter(this, com.google.common.collect.Lists.newArrayList());
  }

  @Override
  public void onDestroyFragment(View rootView) {
    super.onDestroyFragment(rootView);
    // Clears the load listener so the layout stops calling loadNextPage on this page once its view
    // is torn down.
    swipeRefreshLayout.setOnLoadListener(null);
  }

  @Override
  public void onFragmentCreated(View rootView, Bundle savedInstanceState) {
    super.onFragmentCreated(rootView, savedInstanceState);
    // set up recycler view
    AppGridLayoutManager layoutManager = new AppGridLayoutManager(getContext(), 3);
    // With a count cell, position 0 takes all 3 spans and gets a row to itself, while every other
    // tile takes 1 span. For example, 7 posts plus a count cell fill rows of 1, 3, 3 and 1 items.
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        return countProvider != null && position == 0 ? 3 : 1;
      }
    });
    listView.setLayoutManager(layoutManager);
    listView.setItemAnimator(new DefaultItemAnimator());
    // Puts 1.5 dp of spacing between the 3 columns. The last argument is 1 exactly when the count
    // cell sits at position 0, which matches the span lookup above.
    listView.addItemDecoration(new AppRecyclerView.GridSpacingItemDecoration(3, DisplayUtils.dpToPx(1.5f), false, countProvider != null ? 1 : 0));
    listView.setPaddingRelative(0, 0, 0, 0);
    listView.setAdapter(adapter);
    listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Scrolling down hides the add button while it is visible, and scrolling up shows it again
        // once it is gone. The button only reaches GONE or VISIBLE through the animation
        // callbacks.
        if (dy > 0) {
          if (addVideosButton.getVisibility() == View.VISIBLE) {
            AnimationUtils2.animateOut(addVideosButton, null, animation -> addVideosButton.setVisibility(View.GONE));
          }
        }
        else if (dy < 0) {
          if(addVideosButton.getVisibility() == View.GONE) {
            AnimationUtils2.animateIn(addVideosButton, animation -> addVideosButton.setVisibility(View.VISIBLE), null);
          }
        }
      }
    });
    // The pull gesture is turned off. The layout still shows the loading indicator and calls
    // loadNextPage through the load listener.
    swipeRefreshLayout.setEnabled(false);
    swipeRefreshLayout.setOnLoadListener(() -> loadNextPage());
    addVideosButton.setOnClickListener(n -> onAddVideosClick(n));
    // Register receivers
    registerAlwaysReceiver(feedReceiver, "ev.FeedUpdated", "ev.FeedUploading",
        "ev.ShowroomPostChanged");

    // The GeoinfoAllVideoView screen name selects the other-videos title, and a User key overrides
    // either title with my-videos. onInvalidateToolbar makes the same choice for the toolbar.
    int title = getScreenName().equals("GeoinfoAllVideoView") ? R.string.geoInfo_other_videos : R.string.all_videos;
    actionBar.setTitle(itemKey instanceof User ? R.string.my_videos : title);
    actionBar.setButtonClickListener(0, n -> onBackClick(n));
  }

  @Override
  public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);

    int title = getScreenName().equals("GeoinfoAllVideoView") ? R.string.geoInfo_other_videos : R.string.all_videos;
    toolbar.setTitle(itemKey instanceof User ? R.string.my_videos : title);
  }

  // Loads one page of posts for key using pagination and reports them through callback. Both
  // callers switch to the main thread before they touch the adapter.
  public interface ItemLoader<ItemType, PageType> {
    void load(ItemType key, Pagination<PageType> pagination, Function1<? super List<Post>, Unit> callback);
  }

  // Does nothing without a network connection. Otherwise it creates the page, stores the key,
  // count provider and loader directly on the instance, and starts the page with the bottom
  // navigation hidden.
  public static <ItemType, PageType> void open(LayerFragment source, String screenName, ItemType key,
      Supplier<Integer> countProvider, ViewAllFramysPage.ItemLoader<ItemType, PageType> itemLoader) {
    if (NetworkUtils.isConnected(source.getContext())) {
      ViewAllFramysPage<ItemType, PageType> page = new ViewAllFramysPage();
      page.setScreenName(screenName);

      page.itemKey = key;
      page.countProvider = countProvider;
      page.itemLoader = itemLoader;
      page.setBottomNavigationShown(false);
      source.startFragment(page);
    }
  }

  // Works like open, and also stores the geo info and post that uploadVideo needs to launch the
  // studio.
  public static <ItemType, PageType> void openWithGeoInfo(LayerFragment source, String screenName, ItemType key,
                               Supplier<Integer> countProvider, ViewAllFramysPage.ItemLoader<ItemType, PageType> itemLoader,
                               GeoInfo geoInfo, Post post) {
    if (NetworkUtils.isConnected(source.getContext())) {
      ViewAllFramysPage<ItemType, PageType> page = new ViewAllFramysPage();
      page.setScreenName(screenName);

      page.itemKey = key;
      page.countProvider = countProvider;
      page.itemLoader = itemLoader;
      page.geoInfo = geoInfo;
      page.post = post;
      page.setBottomNavigationShown(false);
      source.startFragment(page);
    }
  }

  // Opens PostListPage at the tapped adapter position. The viewer gets a copy of the current list,
  // including the count placeholder when one exists, which is why setFeedPosition(1) skips that
  // entry. It pages further through requestPage and calls refreshItems to redraw this grid.
  public void openItem(int position) {
    Bundle args = new Bundle();
    args.putInt("position", position);
    Analytics.logEvent("Geoinfo_ViewAllVideo_VideosClick");

    PostListPage page = new PostListPage();
    page.setViewSource("view_all_framys");

    page.posts = new ArrayList<>(adapter.getItems());
    page.feedSource = pageRequest;
    page.setFeedPosition(countProvider != null ? 1 : 0);
    page.setFeedLoader(this::requestPage);
    page.setPageListener(this::refreshItems);
    startFragmentForResult(page, PostListPage.REQUEST_CODE, args, LayerFragment.FragmentConfig.Companion.getDefault());
  }

  // Load callback for loadNextPage. It moves to the main thread before showItems touches the
  // adapter.
  private Unit onItemsLoaded(List<Post> items) {
    runOnMainThread(() -> showItems(items));
    return null;
  }

  // The second attempt after scrolling. If the tile now has a holder, its visible rectangle is
  // read into rect and the close animates toward it; otherwise the close starts from the center.
  private void closePresenterAt(int position, Rect rect, PostListPage page) {
    AppRecyclerView.ItemViewHolder holder = (AppRecyclerView.ItemViewHolder) listView.findViewHolderForAdapterPosition(position);
    if (holder != null) {
      holder.itemView.getGlobalVisibleRect(rect);
      ViewAnimations.closeVideoPageFromRect(this, page, rect, null);
    }
    else {
      ViewAnimations.closeVideoPageFromCenter(this, page, null);
      Logger.debug(TAG, "onClosePresenter: cannot find matched ViewHolder.");
    }

  }

  private void loadNextPage() {
    itemLoader.load(itemKey, pageRequest, this::onItemsLoaded);
  }

  // On the first batch with a count provider, a blank Post is appended first to fill the count
  // cell at position 0, so posts start at position 1. Later batches go after the posts already
  // there.
  private void showItems(List<Post> items) {
    if (adapter.isItemListEmpty() && countProvider != null) {
      adapter.appendItem(new Post()); // fill count cell
    }
    adapter.appendItems(items);
    swipeRefreshLayout.setLoading(false);
  }

  // Guests get the login dialog. Signed-in users launch the studio through a local broadcast that
  // carries the geo info as location, but only when both geoInfo and post are set; otherwise
  // nothing happens.
  private void uploadVideo() {
    boolean is_guest = ServiceRegistry.getInstance(getContext()).getAccountManager().isEmptyAccountCard();
    if (is_guest) {
      LoginDialogs.create(getContext()).show();
    }
    else {
      Logger.debug(TAG, "onUploadVideo: " + geoInfo);
      if (geoInfo != null) {
        if (post != null) {
          BaseMapPage.restoreFlag = (post == null);
          Intent intent = new Intent("ev.launchStudio")
                  .putExtra("location", Parcels.wrap(geoInfo))
                  .putExtra("open_gallery", true)
                  .putExtra("publish_from", "geoinfo");

          LocalBroadcast.send(getContext(), intent);
        }
      }
    }
  }

  private void refreshItems() { adapter.notifyDataSetChanged(); }

  // The analytics event name depends on whether getCmpStatus() equals 2. The upload flow runs
  // either way, but uploadVideo does nothing for signed-in users while post is null.
  private void onAddVideosClick(View view) {
    if(post != null) {
      String eventName = (post.getCmpStatus() == 2) ? "AdGeoinfo_ViewAllVideo_AddVideos" : "Geoinfo_ViewAllVideo_AddVideos";
      Analytics.logEvent(eventName);
    }
    uploadVideo();
  }

  private void onBackClick(View view) { onBackPressed(); }

  // The feed loader handed to PostListPage. It passes each batch to that page's callback and also
  // appends the batch to this grid on the main thread, so both lists grow together.
  private void requestPage(Pagination who, Function1 callback) {
    itemLoader.load(itemKey, who, items -> {
      callback.invoke(items);
      runOnMainThread(() -> adapter.appendItems(items));
      return Unit.INSTANCE;
    });
  }

  // Keeps tiles in step with feed events. Feed updates and showroom changes that carry an id
  // re-fetch the post's collected flag, and upload events redraw a tile's progress wheel or retry
  // icon.
  private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      switch (action) {
        case "ev.FeedUpdated": {
          Post post = Parcels.unwrap(intent.getParcelableExtra("data"));
          refreshPost(post.id);
        }
        break;

        case "ev.FeedUploading": {
          PublishTask t = Parcels.unwrap(intent.getParcelableExtra("data"));
          // update tile status - uploading, retry, finish, or complete
          Publisher.UploadStatus us = (Publisher.UploadStatus) intent.getSerializableExtra("status");
          int index = adapter.indexOfItem(t.post);
          // Drops upload events for posts not in this grid or whose tile is off screen. An
          // off-screen tile reads the task state from Publisher when it is bound again.
          if (index < 0) return;

          ItemAdapter.ItemViewHolder holder = (ItemAdapter.ItemViewHolder) listView.findViewHolderForAdapterPosition(index);
          if (holder == null) return;

          switch (us) {
            case PREPARE:
              holder.retry.setVisibility(View.GONE);
              holder.progress.setVisibility(View.VISIBLE);
              holder.progress.setProgress(0);
              return;

            case SUCCESS:
              holder.retry.setVisibility(View.GONE);
              holder.progress.setVisibility(View.GONE);
              return;

            case UPLOADING:
              int progress = intent.getIntExtra("progress", 0);
              holder.progress.setVisibility(View.VISIBLE);
              // Progress is multiplied by 3.6 before it reaches the wheel, so an extra of 50 sets
              // 180.
              holder.progress.setProgress((int) (progress * 3.6f));
              return;

            // Any other status shows the retry icon and hides the wheel.
            default:
              holder.retry.setVisibility(View.VISIBLE);
              holder.progress.setVisibility(View.GONE);
          }
        }
        break;

        case "ev.ShowroomPostChanged":
          if (intent.hasExtra("BUNDLE_KEY_POST_ID")) {
            String postId = intent.getStringExtra("BUNDLE_KEY_POST_ID");
            refreshPost(postId);
          }
          break;
      }
    }
  };

  // Fetches the post again, then on the main thread copies its collected flag onto the first equal
  // item in the adapter and redraws only that position. If no item is equal, nothing changes.
  private void refreshPost(String postId) {
    PostApi.getPost(postId, "").then(new ApiCallback<Post>() {
      private void updateCollected(Post post) {
        for (int i = 0; i < adapter.getItemCount(); ++i) {
          Post item = adapter.getItem(i);
          if (item.equals(post)) {
            item.isCollect = post.isCollect;
            adapter.notifyItemChanged(i);
            break;
          }
        }
      }

      @Override
      public void onCompleted(Post post) {
        runOnMainThread(() -> updateCollected(post));
      }
    });
  }

  // Picks the view type from the item's id: an empty id gives type 1, the count cell, and any
  // other id gives type 0, a post tile.
  static class ItemAdapter extends AppRecyclerView.ObjectListAdapter<Post, AppRecyclerView.ItemViewHolder> {
    public ItemAdapter(Fragment fragment, List<Post> items) {
      super(fragment, items);
    }

    @Override public int getItemViewType(int position) { return TextUtils.isEmpty(getItem(position).id) ? 1 : 0; }    // mark empty post id as count cell

    private final AppRecyclerView.OnItemClickListener itemClickListener = (v, position) -> onItemClick(v, position);

    /**
     * Only post tiles get the click and retry listeners, so the count cell does not react to taps
     * through this adapter.
     */
    @Override
    public AppRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == 1) {
        return new CountViewHolder(inflateView(parent, R.layout.all_framys_count_view));
      }
      else {
        ItemViewHolder holder = new ItemViewHolder(inflateView(parent, R.layout.talrato_view));
        holder.setOnItemClickListener(itemClickListener);
        holder.retry.setOnClickListener(this::onRetryClick);
        return holder;
      }
    }

    @Override
    public void onBindViewHolder(AppRecyclerView.ItemViewHolder holder, int position) {
      if (holder instanceof CountViewHolder) {
        // Reads the count from the page's countProvider on every bind. A count of 0 or 1 uses the
        // talrato string and any larger count uses the videos string, so 5 renders as "5 "
        // followed by the videos text. Locale.ENGLISH fixes the digit format.
        int count = (Integer) ((ViewAllFramysPage) getFragment()).countProvider.get();

        // update count (first) views
        ((CountViewHolder) holder).count.setText(String.format(Locale.ENGLISH, "%d %s", count, getString(count <= 1 ? R.string.talrato : R.string.videos)));
        return;
      }
      if (!(holder instanceof ItemViewHolder)) {
        return;
      }

      final Post item = getItem(position);
      ItemViewHolder itemHolder = (ItemViewHolder) holder;
      itemHolder.retry.setTag(item.id);   // read back by the retry click

      FeedUtils.loadVideoCover(getContext(), item.displayResources, item.id, itemHolder.thumbnail, null);
      PublishTask task = Publisher.getInstance(getContext()).getTask(item.id);
      // Sets the tile from the Publisher task for this post id. With no task, or a task that is
      // neither uploading nor failed, both icons are hidden. An uploading task shows the wheel at
      // its progress times 3.6, and a failed task shows retry; in both of those cases the task is
      // stored on the post as failedTask.
      if (task == null || (!task.isUploading() && !task.isFailed())) {
        itemHolder.retry.setVisibility(View.GONE);
        itemHolder.progress.setVisibility(View.GONE);
      }
      else if (task.isUploading()) {
        item.failedTask = task;
        itemHolder.retry.setVisibility(View.GONE);
        itemHolder.progress.setVisibility(View.VISIBLE);
        itemHolder.progress.setProgress((int) (task.getProgress() * 3.6f));
      }
      else if (task.isFailed()) {
        item.failedTask = task;
        itemHolder.retry.setVisibility(View.VISIBLE);
        itemHolder.progress.setVisibility(View.GONE);
      }
      setHolderItem(itemHolder, item);
    }

    private void onItemClick(View v, int position) { ((ViewAllFramysPage) getFragment()).openItem(position); }

    /**
     * Reads the post id stored on the retry view at bind time. It republishes only a task that has
     * failed and is not uploading, so taps during an upload start nothing.
     */
    private void onRetryClick(View v) {
      // find task by tag and retry
      String postId = (String) v.getTag();

      PublishTask task = Publisher.getInstance(getContext()).getTask(postId);
      if (task != null && task.isFailed() && !task.isUploading()) {
        Publisher.getInstance(getContext()).publish(task);
      }
    }

    static class ItemViewHolder extends AppRecyclerView.ItemViewHolder {
      @BindView(R.id.post_image) ImageView thumbnail;
      @BindView(R.id.imageview_collected) ImageView collected;
      @BindView(R.id.imageview_retry) ImageView retry;
      @BindView(R.id.progress_wheel) ProgressWheel progress;

      public ItemViewHolder(View itemView) {
        super(itemView);
        // The collected icon is hidden on every post tile in this grid.
        collected.setVisibility(View.GONE);
      }
    }

    static class CountViewHolder extends AppRecyclerView.ItemViewHolder {
      @BindView(R.id.text_count) TextView count;
      public CountViewHolder(View itemView) { super(itemView); }
    }
  }
}
