/*
 * Binds the swipe-refresh container and the grid RecyclerView of an inflated view into
 * SavedCollectionPostsPage's fields; findRequiredViewAsType fails if either view is missing or has
 * the wrong type. Unbinding clears both fields and the stored target.
 */
package com.talrato.placey.ui.profile.showroom;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class SavedCollectionPostsPage_ViewBinding implements Unbinder {
  private SavedCollectionPostsPage target;

  public SavedCollectionPostsPage_ViewBinding(SavedCollectionPostsPage target, View source) {
    this.target = target;

    target.showroomPostLayout = Utils.findRequiredViewAsType(source, R.id.collection_post_swipe_container, "field 'showroomPostLayout'", AppSwipeRefreshLayout.class);
    target.showroomPostList = Utils.findRequiredViewAsType(source, R.id.collection_post_listview, "field 'showroomPostList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SavedCollectionPostsPage target = this.target;
    // A second call to unbind throws, because the first call cleared the stored target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showroomPostLayout = null;
    target.showroomPostList = null;
  }
}
