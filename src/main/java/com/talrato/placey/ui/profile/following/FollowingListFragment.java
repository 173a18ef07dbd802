/*
 * Shows a paged list of followed items for a user. onCreate builds the adapter through the
 * subclass's createAdapter, and onFragmentCreated later attaches it to the bound RecyclerView, so
 * the adapter exists before the view is set up. Every load goes through loadItems. It checks the
 * network and may debounce the call before handing off to fetchPage, which subclasses override to
 * query the server. When nothing is found, an empty-state view inflated on demand from a ViewStub
 * is shown in place of the list.
 */
package com.talrato.placey.ui.profile.following;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.util.NetworkUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.AppRecyclerView;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.haptic.HapticFragment;
import com.talrato.sdk.Pagination;

public abstract class FollowingListFragment<ItemType, PageType> extends HapticFragment {
  /**
   * Wraps the layout inflated from the stub. Inflation happens in the constructor, and a ViewStub
   * can be inflated only once, so each stub can back one instance at most.
   */
  public static class EmptyStateView {
    private final View root;
  
    public EmptyStateView(ViewStub viewStub) {
      this.root = viewStub.inflate();
    }

    public void setDescription(String description) {
      ((TextView) this.root.findViewById(R.id.text_no_following)).setText(description);
    }

    public void setIconResource(int resId) {
      ((ImageView) this.root.findViewById(R.id.icon)).setImageResource(resId);
    }

    public void setMessageResource(int resId) {
      ((TextView) this.root.findViewById(R.id.text_no_following_title)).setText(resId);
    }
  }

  @BindView(R.id.following_list)
  RecyclerView listView;

  @BindView(R.id.swipe_container)
  AppSwipeRefreshLayout swipeRefreshLayout;

  /**
   * Stays null until the first showEmptyState call. While it is null, updateEmptyVisibility
   * returns false, which tells callers to create it.
   */
  EmptyStateView emptyView = null;

  /**
   * The delayed load currently posted, if any. loadItems and cancelPendingReload remove it first,
   * so these methods keep at most one delayed load queued.
   */
  private Runnable pendingReload;

  protected AppRecyclerView.ObjectListAdapter<ItemType, ?> adapter;

  public User user;

  UserProfile profile;

  @Override
  public void onFragmentCreated(View view, Bundle bundle) {
    super.onFragmentCreated(view, bundle);
    this.listView.setLayoutManager(new AppLinearLayoutManager(getContext()));
    this.listView.setItemAnimator(new DefaultItemAnimator());
    this.listView.setAdapter(this.adapter);
    // Pull gestures are turned off, but the load listener is still registered and calls refresh.
    this.swipeRefreshLayout.setEnabled(false);
    this.swipeRefreshLayout.setOnLoadListener(() -> refresh());
  }

  @Override
  public void onLoadData() {
    // Shows the spinner; the subclass response handlers clear it with setLoading(false).
    this.swipeRefreshLayout.setLoading(true);
    this.setLoadCompleted(true);
  }

  public Pagination<PageType> createPager() {
    return Pagination.create(30, "offset");
  }

  public abstract AppRecyclerView.ObjectListAdapter<ItemType, ?> createAdapter();

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Created here so the adapter is ready by the time onFragmentCreated passes it to setAdapter.
    this.adapter = createAdapter();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the listener so the swipe layout no longer holds the lambda that refers to this
    // fragment.
    this.swipeRefreshLayout.setOnLoadListener(null);
  }

  /**
   * The first call inflates the stub and applies the icon, message and description. Later calls
   * only make the existing view visible again and ignore the new arguments.
   */
  void showEmptyState(int iconRes, int messageRes, String description) {
    EmptyStateView emptyStateView = this.emptyView;
    if (emptyStateView == null) {
      this.emptyView = new EmptyStateView((ViewStub) findViewCached(R.id.following_no_results));
      this.emptyView.setIconResource(iconRes);
      this.emptyView.setMessageResource(messageRes);
      this.emptyView.setDescription(description);
      return;
    }
    emptyStateView.root.setVisibility(View.VISIBLE);
  }

  /**
   * Does nothing and returns false when the empty view was never created, for example on the first
   * empty result; callers then fall back to showEmptyState.
   */
  public boolean updateEmptyVisibility(boolean visible) {
    if (this.emptyView == null) {
      return false;
    }
    this.emptyView.root.setVisibility(visible ? View.VISIBLE : View.GONE);
    return true;
  }

  /**
   * Empty in the base class; subclasses override it to send the actual request.
   */
  protected void fetchPage(User user, Pagination<Integer> pagination) {
  }

  /**
   * With no network, only a toast is shown and nothing is fetched or scheduled. When immediately is
   * true the load runs at once and any delayed load is dropped. When it is false the load waits
   * 300 ms, and each new call restarts the wait.
   */
  protected void loadItems(User user, Pagination<Integer> pagination, boolean immediately) {
    if (!NetworkUtils.isConnected(getContext())) {
      ToastUtils.show(getContext(), (int) R.string.no_available_network);
    } else if (immediately) {
      cancelPendingReload();
      fetchPage(user, pagination);
    } else {
      // Debounce: replace any pending load with a new delayed one.
      if (this.pendingReload != null) removeCallbacks(this.pendingReload);
      this.pendingReload = () -> loadAfterDelay(user, pagination);
      // Example: calls at 0 ms and 100 ms leave a single load, which runs at 400 ms.
      postDelayed2(this.pendingReload, 300);
    }
  }

  private void loadAfterDelay(User user, Pagination<Integer> pagination) {
    fetchPage(user, pagination);
  }

  private void cancelPendingReload() {
    if (this.pendingReload != null) removeCallbacks(this.pendingReload);
    this.pendingReload = null;
  }

  private void refresh() {
    // Passes a null pagination; FollowingLocationsPage.fetchPage reads its own pager field rather
    // than this argument.
    loadItems(this.user, null, true);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.profile_following_list_page;
  }
}
