/*
 * Connects AvatarPhotoPage's annotated view fields to the inflated layout: the constructor finds
 * each view by id and assigns it to the page, and unbind releases those references. The two calls
 * are meant to happen once each, in that order.
 */
package com.talrato.placey.ui.avatar;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.HorizontalBrightnessBar;

public class AvatarPhotoPage_ViewBinding implements Unbinder {
  private AvatarPhotoPage target;

  public AvatarPhotoPage_ViewBinding(AvatarPhotoPage target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, so a layout
    // missing any of the three ids fails here.
    target.faceImageLayout = Utils.findRequiredViewAsType(source, R.id.face_image_layout, "field 'faceImageLayout'", RelativeLayout.class);
    target.faceImage = Utils.findRequiredViewAsType(source, R.id.face_image, "field 'faceImage'", ImageView.class);
    target.brightnessBar = Utils.findRequiredViewAsType(source, R.id.brightness_bar, "field 'brightnessBar'", HorizontalBrightnessBar.class);
  }

  @Override
  public void unbind() {
    AvatarPhotoPage target = this.target;
    // A second unbind throws, because target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.faceImageLayout = null;
    target.faceImage = null;
    target.brightnessBar = null;
  }
}
