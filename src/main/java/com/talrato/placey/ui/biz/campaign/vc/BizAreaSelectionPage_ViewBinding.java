/*
 * Connects the selection page's view fields to views found by id in the inflated layout. It also
 * clears them again when the page's views go away. The constructor assigns every bound field, and
 * findRequiredView fails if an id is missing from the layout. unbind nulls the same fields so the
 * page holds no stale views.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.view.BusinessAreaRadiusSeekBar;

public class BizAreaSelectionPage_ViewBinding implements Unbinder {
  private BizAreaSelectionPage target;

  public BizAreaSelectionPage_ViewBinding(BizAreaSelectionPage target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
    target.locationTextView = Utils.findRequiredViewAsType(source, R.id.textview_location, "field 'locationTextView'", TextView.class);
    target.hintTextView = Utils.findRequiredViewAsType(source, R.id.textview_hint, "field 'hintTextView'", TextView.class);
    target.targetAreaImageView = Utils.findRequiredViewAsType(source, R.id.imageview_target_area, "field 'targetAreaImageView'", ImageView.class);
    target.markerImageView = Utils.findRequiredViewAsType(source, R.id.imageview_marker, "field 'markerImageView'", ImageView.class);
    target.transparentView = Utils.findRequiredView(source, R.id.view_transparent, "field 'transparentView'");
    target.radiusSeekBar = Utils.findRequiredViewAsType(source, R.id.biz_area_radius_seekbar, "field 'radiusSeekBar'", BusinessAreaRadiusSeekBar.class);
    target.hintMask = Utils.findRequiredView(source, R.id.hint_mask, "field 'hintMask'");
    target.focusPoiButton = Utils.findRequiredViewAsType(source, R.id.button_focus_poi, "field 'focusPoiButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    BizAreaSelectionPage target = this.target;
    // Clearing the target first makes a second unbind throw instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.locationTextView = null;
    target.hintTextView = null;
    target.targetAreaImageView = null;
    target.markerImageView = null;
    target.transparentView = null;
    target.radiusSeekBar = null;
    target.hintMask = null;
    target.focusPoiButton = null;
  }
}
