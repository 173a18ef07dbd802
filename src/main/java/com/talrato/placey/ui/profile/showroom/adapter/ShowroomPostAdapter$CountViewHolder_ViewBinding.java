/*
 * Attaches the count TextView from a header row's view to a CountViewHolder on construction and
 * detaches it in unbind; a missing count id or a view that is not a TextView throws at
 * construction.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ShowroomPostAdapter$CountViewHolder_ViewBinding implements Unbinder {
  private ShowroomPostAdapter.CountViewHolder target;

  public ShowroomPostAdapter$CountViewHolder_ViewBinding(ShowroomPostAdapter.CountViewHolder target,
      View source) {
    this.target = target;

    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowroomPostAdapter.CountViewHolder target = this.target;
    // A second unbind throws here, since the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.count = null;
  }
}
