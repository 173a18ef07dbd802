/*
 * Fills ShowroomPage's six bound view fields and clears them on unbind, in Butter Knife's Unbinder
 * form. The fields are two swipe-refresh containers, each paired with a RecyclerView, a
 * RelativeLayout used for a delete toast, and a HapticActionBar.
 */
package com.talrato.placey.ui.profile.showroom;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;
import com.talrato.placey.widget.haptic.HapticActionBar;

public class ShowroomPage_ViewBinding implements Unbinder {
  private ShowroomPage target;

  public ShowroomPage_ViewBinding(ShowroomPage target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has a different type, so the layout has
    // to supply all six.
    target.showroomPostLayout = Utils.findRequiredViewAsType(source, R.id.showroom_post_swipe_container, "field 'showroomPostLayout'", AppSwipeRefreshLayout.class);
    target.showroomPostList = Utils.findRequiredViewAsType(source, R.id.showroom_post_listview, "field 'showroomPostList'", RecyclerView.class);
    target.showroomLayout = Utils.findRequiredViewAsType(source, R.id.showroom_swipe_container, "field 'showroomLayout'", AppSwipeRefreshLayout.class);
    target.showroomList = Utils.findRequiredViewAsType(source, R.id.showroom_listview, "field 'showroomList'", RecyclerView.class);
    target.deleteToastLayout = Utils.findRequiredViewAsType(source, R.id.delete_toast_layout, "field 'deleteToastLayout'", RelativeLayout.class);
    // This id is taken from the com.hbb20.R resource class rather than the app's own R.
    target.actionBar = Utils.findRequiredViewAsType(source, com.hbb20.R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
  }

  @Override
  public void unbind() {
    ShowroomPage target = this.target;
    // A binding can be cleared only once; calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All six references are set to null, so the page no longer holds the views after unbinding.
    target.showroomPostLayout = null;
    target.showroomPostList = null;
    target.showroomLayout = null;
    target.showroomList = null;
    target.deleteToastLayout = null;
    target.actionBar = null;
  }
}
