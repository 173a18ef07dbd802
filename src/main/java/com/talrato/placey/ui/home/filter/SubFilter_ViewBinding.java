/*
 * Binds SubFilter's actionBar and filterItemsLayout fields to the views with ids action_bar and
 * filter_items_layout inside the source view, and sets both back to null on unbind. Each lookup
 * fails when its view is missing or has the wrong type. Because target is dropped on the first
 * unbind, a second unbind throws instead of clearing the fields again.
 */
package com.talrato.placey.ui.home.filter;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.haptic.HapticActionBar;
import com.hbb20.R;

public class SubFilter_ViewBinding implements Unbinder {
  private SubFilter target;

  public SubFilter_ViewBinding(SubFilter target, View source) {
    this.target = target;

    target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
    target.filterItemsLayout = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.filter_items_layout, "field 'filterItemsLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SubFilter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBar = null;
    target.filterItemsLayout = null;
  }
}
