/*
 * Binds the page's refresh layout, recycler view, add-videos button and action bar from its
 * inflated root by id. unbind clears those four fields, and a second unbind throws because the
 * target is already cleared.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.haptic.HapticActionBar;

public class ViewAllFramysPage_ViewBinding implements Unbinder {
  private ViewAllFramysPage target;

  public ViewAllFramysPage_ViewBinding(ViewAllFramysPage target, View source) {
    this.target = target;

    // Each lookup is required, so the page layout must hold all four ids with views of these
    // types, or binding fails with an error naming the field.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeRefreshLayout'", AppSwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'listView'", RecyclerView.class);
    target.addVideosButton = Utils.findRequiredViewAsType(source, R.id.addVideosButton, "field 'addVideosButton'", RelativeLayout.class);
    target.actionBar = Utils.findRequiredViewAsType(source, R.id.actionbar, "field 'actionBar'", HapticActionBar.class);
  }

  @Override
  public void unbind() {
    ViewAllFramysPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
    target.addVideosButton = null;
    target.actionBar = null;
  }
}
