/*
 * Fills the ten view fields of AvatarCameraPage from a root view by id, and clears them again on
 * unbind. Each lookup uses Butter Knife's required-view helpers, with the field name as the
 * description used when a view is absent.
 */
package com.talrato.placey.ui.avatar;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.capture.widget.CameraTextureView;

public class AvatarCameraPage_ViewBinding implements Unbinder {
  private AvatarCameraPage target;

  /**
   * Keeps the target so unbind can later null the same fields. recordView and shotButton are bound
   * as plain View, and the rest are cast to their declared types.
   */
  public AvatarCameraPage_ViewBinding(AvatarCameraPage target, View source) {
    this.target = target;

    target.containerLayout = Utils.findRequiredViewAsType(source, R.id.container_layout, "field 'containerLayout'", RelativeLayout.class);
    target.textureView = Utils.findRequiredViewAsType(source, R.id.texture_view, "field 'textureView'", CameraTextureView.class);
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'previewImage'", ImageView.class);
    target.faceImageLayout = Utils.findRequiredViewAsType(source, R.id.face_image_layout, "field 'faceImageLayout'", RelativeLayout.class);
    target.faceImage = Utils.findRequiredViewAsType(source, R.id.face_image, "field 'faceImage'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.flipButton = Utils.findRequiredViewAsType(source, R.id.button_flip, "field 'flipButton'", ImageView.class);
    target.openGalleryButton = Utils.findRequiredViewAsType(source, R.id.button_open_gallery, "field 'openGalleryButton'", ImageView.class);
    target.recordView = Utils.findRequiredView(source, R.id.record, "field 'recordView'");
    target.shotButton = Utils.findRequiredView(source, R.id.button_shot, "field 'shotButton'");
  }

  @Override
  public void unbind() {
    AvatarCameraPage target = this.target;
    // Clears target before nulling the fields, so a second unbind call fails here instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.containerLayout = null;
    target.textureView = null;
    target.previewImage = null;
    target.faceImageLayout = null;
    target.faceImage = null;
    target.progress = null;
    target.flipButton = null;
    target.openGalleryButton = null;
    target.recordView = null;
    target.shotButton = null;
  }
}
