/*
 * Binds the header text view of a RecommendFriendsAdapter.HeaderViewHolder and nulls it on unbind;
 * bindGroupViewHolder fills it with the group title. A missing or wrongly typed view throws.
 */
package com.talrato.placey.ui.invite;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class RecommendFriendsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private RecommendFriendsAdapter.HeaderViewHolder target;

  public RecommendFriendsAdapter$HeaderViewHolder_ViewBinding(RecommendFriendsAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    target.text = Utils.findRequiredViewAsType(source, R.id.find_friends_header_textview_name, "field 'text'", TextView.class);
  }

  @Override
  public void unbind() {
    RecommendFriendsAdapter.HeaderViewHolder target = this.target;
    // A repeated unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
  }
}
