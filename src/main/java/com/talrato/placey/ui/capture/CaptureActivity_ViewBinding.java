/*
 * Finds CaptureActivity's mask and dashboard views in a root view, then clears them. unbind works
 * once: it nulls target, so a second call throws.
 */
package com.talrato.placey.ui.capture;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CaptureActivity_ViewBinding implements Unbinder {
  private CaptureActivity target;

  public CaptureActivity_ViewBinding(CaptureActivity target, View source) {
    this.target = target;

    // findRequiredView fails when the layout lacks the id and names the field in its error.
    target.maskView = Utils.findRequiredView(source, R.id.mask, "field 'maskView'");
    target.dashboardLayout = Utils.findRequiredView(source, R.id.dashboard, "field 'dashboardLayout'");
  }

  @Override
  public void unbind() {
    CaptureActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.maskView = null;
    target.dashboardLayout = null;
  }
}
