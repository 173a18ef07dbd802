/*
 * Fills the four view fields of a post tile holder from its inflated view by id, and unbind sets
 * them back to null so the holder keeps no views after unbinding.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.ProgressWheel;

public class ViewAllFramysPage$ItemAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private ViewAllFramysPage.ItemAdapter.ItemViewHolder target;

  public ViewAllFramysPage$ItemAdapter$ItemViewHolder_ViewBinding(ViewAllFramysPage.ItemAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    // Every lookup is required, so a layout that lacks any of these ids, or holds a view of
    // another type under one, fails here with an error naming the field.
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
    target.collected = Utils.findRequiredViewAsType(source, R.id.imageview_collected, "field 'collected'", ImageView.class);
    target.retry = Utils.findRequiredViewAsType(source, R.id.imageview_retry, "field 'retry'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress'", ProgressWheel.class);
  }

  @Override
  public void unbind() {
    ViewAllFramysPage.ItemAdapter.ItemViewHolder target = this.target;
    // A second unbind throws, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnail = null;
    target.collected = null;
    target.retry = null;
    target.progress = null;
  }
}
