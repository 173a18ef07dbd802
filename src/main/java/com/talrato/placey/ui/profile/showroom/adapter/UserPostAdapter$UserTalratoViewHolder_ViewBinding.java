/*
 * Attaches the base layout, post image and collect icon of a UserTalratoViewHolder found under a
 * source view, and nulls them again in unbind. The binding keeps the holder as its target until
 * unbind. unbind clears that reference before the fields, so a repeat call fails the null check
 * and throws IllegalStateException.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

/**
 * Binds the three fields of UserTalratoViewHolder from user_talrato_item. A missing id or wrong view
 * type throws during construction.
 */
public class UserPostAdapter$UserTalratoViewHolder_ViewBinding implements Unbinder {
  /**
   * Null only after unbind has run.
   */
  private UserPostAdapter.UserTalratoViewHolder target;

  public UserPostAdapter$UserTalratoViewHolder_ViewBinding(UserPostAdapter.UserTalratoViewHolder target,
      View source) {
    this.target = target;

    target.baseLayout = Utils.findRequiredViewAsType(source, R.id.base_layout, "field 'baseLayout'", FreeLayout.class);
    target.postImage = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'postImage'", ImageView.class);
    target.collectIcon = Utils.findRequiredViewAsType(source, R.id.collect_icon, "field 'collectIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    UserPostAdapter.UserTalratoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.baseLayout = null;
    target.postImage = null;
    target.collectIcon = null;
  }
}
