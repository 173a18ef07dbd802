/*
 * Finds the text label of UserFollowAdapter's plain-text row holder by id when constructed and
 * nulls it on unbind. The id must exist in the source view.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class UserFollowAdapter$TextViewHolder_ViewBinding implements Unbinder {
  private UserFollowAdapter.TextViewHolder target;

  public UserFollowAdapter$TextViewHolder_ViewBinding(UserFollowAdapter.TextViewHolder target,
      View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.textview, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserFollowAdapter.TextViewHolder target = this.target;
    // Unbinding twice throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
