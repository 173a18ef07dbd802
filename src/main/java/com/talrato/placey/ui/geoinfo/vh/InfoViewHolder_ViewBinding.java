/*
 * Assigns each view field of an InfoViewHolder from its root view by resource id, and clears the
 * fields again on unbind. Every lookup is required, so a layout that lacks any of the fifteen ids,
 * or has one with the wrong view type, fails at construction. unbind works once: it nulls the
 * stored holder and then each field, so a second call throws instead of touching a holder that was
 * already released.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageView;

public class InfoViewHolder_ViewBinding implements Unbinder {
  private InfoViewHolder target;

  public InfoViewHolder_ViewBinding(InfoViewHolder target, View source) {
    this.target = target;

    // infoDetail is typed as a plain View in the holder, so this lookup checks only that the view
    // exists.
    target.infoDetail = Utils.findRequiredView(source, R.id.info_detail, "field 'infoDetail'");
    target.screenshotImage = Utils.findRequiredViewAsType(source, R.id.imageview_screenshot, "field 'screenshotImage'", ImageView.class);
    // AppImageView lookups check for that subclass, so a plain ImageView under one of these ids
    // fails the bind.
    target.addressColorIcon = Utils.findRequiredViewAsType(source, R.id.address_color_icon, "field 'addressColorIcon'", AppImageView.class);
    target.addressText = Utils.findRequiredViewAsType(source, R.id.textview_address, "field 'addressText'", TextView.class);
    target.phoneColorIcon = Utils.findRequiredViewAsType(source, R.id.phone_color_icon, "field 'phoneColorIcon'", AppImageView.class);
    target.phoneText = Utils.findRequiredViewAsType(source, R.id.textview_phone, "field 'phoneText'", TextView.class);
    target.websiteColorIcon = Utils.findRequiredViewAsType(source, R.id.website_color_icon, "field 'websiteColorIcon'", AppImageView.class);
    target.websiteText = Utils.findRequiredViewAsType(source, R.id.textview_website, "field 'websiteText'", TextView.class);
    target.businessHoursColorIcon = Utils.findRequiredViewAsType(source, R.id.business_hours_color_icon, "field 'businessHoursColorIcon'", AppImageView.class);
    target.businessHours = Utils.findRequiredViewAsType(source, R.id.textview_business_hours, "field 'businessHours'", TextView.class);
    target.businessHoursDetail = Utils.findRequiredViewAsType(source, R.id.business_hours_detail, "field 'businessHoursDetail'", ViewGroup.class);
    target.arrow = Utils.findRequiredViewAsType(source, R.id.imageview_arrow, "field 'arrow'", ImageView.class);
    target.suggestColorIcon = Utils.findRequiredViewAsType(source, R.id.suggest_color_icon, "field 'suggestColorIcon'", AppImageView.class);
    target.suggestText = Utils.findRequiredViewAsType(source, R.id.textview_suggest, "field 'suggestText'", TextView.class);
    target.provider = Utils.findRequiredViewAsType(source, R.id.imageview_provider, "field 'provider'", ImageView.class);
  }

  @Override
  public void unbind() {
    InfoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields means a repeat call fails the check above rather
    // than nulling the fields again.
    this.target = null;

    target.infoDetail = null;
    target.screenshotImage = null;
    target.addressColorIcon = null;
    target.addressText = null;
    target.phoneColorIcon = null;
    target.phoneText = null;
    target.websiteColorIcon = null;
    target.websiteText = null;
    target.businessHoursColorIcon = null;
    target.businessHours = null;
    target.businessHoursDetail = null;
    target.arrow = null;
    target.suggestColorIcon = null;
    target.suggestText = null;
    target.provider = null;
  }
}
