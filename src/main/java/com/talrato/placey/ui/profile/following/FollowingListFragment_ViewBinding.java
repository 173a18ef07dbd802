/*
 * Butter Knife binding for FollowingListFragment. The constructor finds the swipe container and
 * the list in the given root view and stores them in the fragment's fields; a missing view or a
 * wrong type makes it fail. unbind clears both fields.
 */
package com.talrato.placey.ui.profile.following;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class FollowingListFragment_ViewBinding implements Unbinder {
  private FollowingListFragment target;

  public FollowingListFragment_ViewBinding(FollowingListFragment followingListFragment, View view) {
    this.target = followingListFragment;
    followingListFragment.swipeRefreshLayout = (AppSwipeRefreshLayout) Utils.findRequiredViewAsType(view, R.id.swipe_container, "field 'swipeRefreshLayout'", AppSwipeRefreshLayout.class);
    followingListFragment.listView = (RecyclerView) Utils.findRequiredViewAsType(view, R.id.following_list, "field 'listView'", RecyclerView.class);
  }

  /**
   * Works once: a second call finds target null and throws IllegalStateException.
   */
  public void unbind() {
    FollowingListFragment followingListFragment = this.target;
    if (followingListFragment != null) {
      this.target = null;
      followingListFragment.swipeRefreshLayout = null;
      followingListFragment.listView = null;
      return;
    }
    throw new IllegalStateException("Bindings already cleared.");
  }
}
