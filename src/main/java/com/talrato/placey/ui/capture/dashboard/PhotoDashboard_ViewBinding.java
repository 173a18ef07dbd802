/*
 * Binds a PhotoDashboard's photo image, mask view and action bar to the views with those ids in
 * the given root. Construction fails if any of them is missing or has the wrong type, and unbind
 * clears all three fields again.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.color.MaskView;
import com.talrato.placey.widget.haptic.HapticActionBar;

public class PhotoDashboard_ViewBinding implements Unbinder {
  private PhotoDashboard target;

  public PhotoDashboard_ViewBinding(PhotoDashboard target, View source) {
    this.target = target;

    target.mPhotoImage = Utils.findRequiredViewAsType(source, R.id.photo_image, "field 'mPhotoImage'", ImageView.class);
    target.mMaskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'mMaskView'", MaskView.class);
    target.mActionBar = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.action_bar, "field 'mActionBar'", HapticActionBar.class);
  }

  @Override
  public void unbind() {
    PhotoDashboard target = this.target;
    // The target is set to null on the first unbind, so a second call throws instead of clearing
    // the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhotoImage = null;
    target.mMaskView = null;
    target.mActionBar = null;
  }
}
