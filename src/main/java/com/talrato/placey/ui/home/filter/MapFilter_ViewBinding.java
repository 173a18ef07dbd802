/*
 * Binds MapFilter's actionBar field to the HapticActionBar with id action_bar inside the source
 * view, and sets it back to null on unbind. A missing view or wrong type makes the lookup fail,
 * and a second unbind throws because target is already cleared.
 */
package com.talrato.placey.ui.home.filter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.haptic.HapticActionBar;
import com.hbb20.R;

public class MapFilter_ViewBinding implements Unbinder {
  private MapFilter target;

  public MapFilter_ViewBinding(MapFilter target, View source) {
    this.target = target;

    target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
  }

  @Override
  public void unbind() {
    MapFilter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBar = null;
  }
}
