/*
 * Fills HeadshotActivity's five view fields by looking each id up in the source view and casting
 * it; findRequiredViewAsType fails if a view is missing or has another type. unbind nulls those
 * fields and the stored target, so a second unbind throws IllegalStateException.
 */
package com.talrato.placey.ui.profile;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.ScaleTypeVideoView;
import com.talrato.placey.widget.easyview.FreeLayout;

public class HeadshotActivity_ViewBinding implements Unbinder {
  private HeadshotActivity target;

  public HeadshotActivity_ViewBinding(HeadshotActivity target, View source) {
    this.target = target;

    // The field name in each message identifies which binding failed.
    target.freeLayout = Utils.findRequiredViewAsType(source, R.id.free_layout, "field 'freeLayout'", FreeLayout.class);
    target.viewLayout = Utils.findRequiredViewAsType(source, R.id.view_layout, "field 'viewLayout'", FrameLayout.class);
    target.mCloseButton = Utils.findRequiredViewAsType(source, R.id.button_close, "field 'mCloseButton'", ImageButton.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.videoview, "field 'mVideoView'", ScaleTypeVideoView.class);
  }

  @Override
  public void unbind() {
    HeadshotActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that unbind can succeed only once.
    this.target = null;

    target.freeLayout = null;
    target.viewLayout = null;
    target.mCloseButton = null;
    target.mImageView = null;
    target.mVideoView = null;
  }
}
