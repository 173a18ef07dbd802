/*
 * Binds DiscoverViewHolder's container field to the RelativeLayout with id rl_content inside the
 * source view, and clears it again on unbind. findRequiredViewAsType fails when that view is
 * missing or has another type. Because target is dropped on the first unbind, a second unbind
 * throws.
 */
package com.talrato.placey.ui.home.explore.vh;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class DiscoverViewHolder_ViewBinding implements Unbinder {
  private DiscoverViewHolder target;

  public DiscoverViewHolder_ViewBinding(DiscoverViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'container'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    DiscoverViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
  }
}
