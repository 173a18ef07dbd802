/*
 * Connects a DeletePostPage grid cell's thumbnail, selection check mark, retry icon and progress
 * wheel to views found by id in the cell, and nulls them on unbind. The holder's constructor
 * styles these views right after its super call, so they must already be bound by then.
 */
package com.talrato.placey.ui.engineering;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.ProgressWheel;

public class DeletePostPage$ItemAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private DeletePostPage.ItemAdapter.ItemViewHolder target;

  public DeletePostPage$ItemAdapter$ItemViewHolder_ViewBinding(DeletePostPage.ItemAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
    target.collected = Utils.findRequiredViewAsType(source, R.id.imageview_collected, "field 'collected'", ImageView.class);
    target.retry = Utils.findRequiredViewAsType(source, R.id.imageview_retry, "field 'retry'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progress'", ProgressWheel.class);
  }

  @Override
  public void unbind() {
    DeletePostPage.ItemAdapter.ItemViewHolder target = this.target;
    // A second unbind throws IllegalStateException instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnail = null;
    target.collected = null;
    target.retry = null;
    target.progress = null;
  }
}
