/*
 * Finds the view with id rl_content in source as a RelativeLayout and stores it in the target's
 * container field. unbind clears that field and the stored target, and calling it a second time
 * throws IllegalStateException.
 */
package com.talrato.placey.ui.home.discover.vh;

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
