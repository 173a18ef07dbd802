/*
 * Wires the ten view fields of a ShowroomPostViewHolder from its item layout and clears them
 * again. The constructor looks up each id under the given source view and stores the result on the
 * target. unbind nulls the same fields and the stored target, so it can run only once per binding.
 */
package com.talrato.placey.ui.profile.showroom.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ShowroomPostAdapter$ShowroomPostViewHolder_ViewBinding implements Unbinder {
  private ShowroomPostAdapter.ShowroomPostViewHolder target;

  public ShowroomPostAdapter$ShowroomPostViewHolder_ViewBinding(
      ShowroomPostAdapter.ShowroomPostViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the requested class, so a
    // layout lacking any of these ids fails when the holder is built, not when a field is first
    // used.
    target.baseLayout = Utils.findRequiredViewAsType(source, R.id.base_layout, "field 'baseLayout'", FreeLayout.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.post_image, "field 'thumbnail'", ImageView.class);
    target.collectIcon = Utils.findRequiredViewAsType(source, R.id.collect_icon, "field 'collectIcon'", ImageView.class);
    target.pinIcon = Utils.findRequiredViewAsType(source, R.id.pin_icon, "field 'pinIcon'", ImageView.class);
    target.poiNameText = Utils.findRequiredViewAsType(source, R.id.poi_name_text, "field 'poiNameText'", TextView.class);
    target.retryImage = Utils.findRequiredViewAsType(source, R.id.imageview_retry, "field 'retryImage'", ImageView.class);
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.progress_wheel, "field 'progressWheel'", ProgressWheel.class);
    target.campaignView = Utils.findRequiredViewAsType(source, R.id.campaign_view, "field 'campaignView'", RelativeLayout.class);
    target.campaignIcon = Utils.findRequiredViewAsType(source, R.id.campaign_icon, "field 'campaignIcon'", ImageView.class);
    target.campaignBaseView = Utils.findRequiredViewAsType(source, R.id.campaign_base_view, "field 'campaignBaseView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ShowroomPostAdapter.ShowroomPostViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call hit the check above and throw.
    this.target = null;

    // Nulling each field drops the holder's references to the item views.
    target.baseLayout = null;
    target.thumbnail = null;
    target.collectIcon = null;
    target.pinIcon = null;
    target.poiNameText = null;
    target.retryImage = null;
    target.progressWheel = null;
    target.campaignView = null;
    target.campaignIcon = null;
    target.campaignBaseView = null;
  }
}
