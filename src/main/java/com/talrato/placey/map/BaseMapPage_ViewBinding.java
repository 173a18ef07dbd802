/*
 * Binds BaseMapPage's action bar, map container and map mask from a source view into its fields,
 * and clears them again on unbind. The constructor does all the lookups at once. unbind can run
 * only once per binding.
 */
package com.talrato.placey.map;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.R;

public class BaseMapPage_ViewBinding implements Unbinder {
  private BaseMapPage target;

  public BaseMapPage_ViewBinding(BaseMapPage target, View source) {
    this.target = target;

    // The action bar and map container lookups are optional: if the id is absent from the layout,
    // the field is set to null instead of failing.
    target.actionBar = Utils.findOptionalViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
    target.mapContainer = Utils.findOptionalViewAsType(source, com.talrato.placey.R.id.map_container, "field 'mapContainer'", ViewGroup.class);
    // findViewById likewise leaves mMapMaskView null when source has no view with that id.
    target.mMapMaskView = source.findViewById(com.talrato.placey.R.id.map_mask);
  }

  @Override
  public void unbind() {
    BaseMapPage target = this.target;
    // Clearing target first means a second unbind call throws instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionBar = null;
    target.mapContainer = null;
    target.mMapMaskView = null;
  }
}
