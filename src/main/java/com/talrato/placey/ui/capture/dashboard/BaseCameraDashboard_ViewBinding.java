/*
 * Binds the camera dashboard's shared views from an inflated layout into the target fragment's
 * fields, and later releases them. The constructor looks up each view by id with ButterKnife's
 * required lookups, so a missing view, or one of the wrong type, fails at bind time with the
 * quoted field name. unbind() clears the same fields and drops the stored target, and a second
 * call throws. The normal dashboard's binding chains into this one: its constructor sets these
 * fields before its own, and its unbind() clears its own fields before these.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.capture.widget.CameraRecordButton;
import com.talrato.placey.ui.capture.widget.CameraTextureView;
import com.talrato.placey.widget.color.MaskView;

public class BaseCameraDashboard_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind(); null marks the bindings as already cleared.
   */
  private BaseCameraDashboard target;

  public BaseCameraDashboard_ViewBinding(BaseCameraDashboard target, View source) {
    this.target = target;

    target.dashboardLayout = Utils.findRequiredViewAsType(source, R.id.dashboard, "field 'dashboardLayout'", RelativeLayout.class);
    target.textureView = Utils.findRequiredViewAsType(source, R.id.texture_view, "field 'textureView'", CameraTextureView.class);
    // Bound as a plain View, so unlike the typed lookups around it no type check is made.
    target.actionBar = Utils.findRequiredView(source, com.talrato.placey.R.id.action_bar, "field 'actionBar'");
    target.backButton = Utils.findRequiredViewAsType(source, R.id.button_back, "field 'backButton'", ImageButton.class);
    target.flashButton = Utils.findRequiredViewAsType(source, R.id.button_flash, "field 'flashButton'", ImageButton.class);
    target.flipButton = Utils.findRequiredViewAsType(source, R.id.button_flip, "field 'flipButton'", ImageButton.class);
    // Also an untyped lookup, unlike recordButton below, which must be a CameraRecordButton.
    target.recordView = Utils.findRequiredView(source, R.id.record, "field 'recordView'");
    target.recordButton = Utils.findRequiredViewAsType(source, R.id.button_record, "field 'recordButton'", CameraRecordButton.class);
    target.maskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'maskView'", MaskView.class);
    target.reciprocalButton = Utils.findRequiredViewAsType(source, R.id.button_reciprocal, "field 'reciprocalButton'", ImageButton.class);
    target.countDownTextView = Utils.findRequiredViewAsType(source, R.id.textview_countdown, "field 'countDownTextView'", TextView.class);
    target.nearbyUsersScrollLayout = Utils.findRequiredViewAsType(source, R.id.popin_users_scroll_layout, "field 'nearbyUsersScrollLayout'", HorizontalScrollView.class);
    target.nearbyUsersLayout = Utils.findRequiredViewAsType(source, R.id.popin_users_layout, "field 'nearbyUsersLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // Copying the target to a local and nulling the field before clearing makes any repeated
    // unbind() throw instead of clearing the fields again.
    BaseCameraDashboard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view field leaves the fragment holding no references to the released view
    // hierarchy.
    target.dashboardLayout = null;
    target.textureView = null;
    target.actionBar = null;
    target.backButton = null;
    target.flashButton = null;
    target.flipButton = null;
    target.recordView = null;
    target.recordButton = null;
    target.maskView = null;
    target.reciprocalButton = null;
    target.countDownTextView = null;
    target.nearbyUsersScrollLayout = null;
    target.nearbyUsersLayout = null;
  }
}
