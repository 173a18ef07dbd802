/*
 * Links the holder's six view fields to views inside source and later clears them. The constructor
 * looks up each id, and findRequiredViewAsType throws when a view is missing or has the wrong
 * type, with the field name in the message. unbind sets every field to null and drops the target,
 * so it can run only once.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.color.ColorIcon;

public class BusinessOwnerViewHolder_ViewBinding implements Unbinder {
  private BusinessOwnerViewHolder target;

  public BusinessOwnerViewHolder_ViewBinding(BusinessOwnerViewHolder target, View source) {
    this.target = target;

    target.iconImage = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'iconImage'", ImageView.class);
    target.bizUidText = Utils.findRequiredViewAsType(source, R.id.biz_uid_textview, "field 'bizUidText'", TextView.class);
    target.bizColorIcon = Utils.findRequiredViewAsType(source, R.id.biz_color_icon, "field 'bizColorIcon'", ColorIcon.class);
    target.bizNameText = Utils.findRequiredViewAsType(source, R.id.biz_name_textview, "field 'bizNameText'", TextView.class);
    target.bizReclaimText = Utils.findRequiredViewAsType(source, R.id.biz_reclaim_textview, "field 'bizReclaimText'", TextView.class);
    target.messageButton = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'messageButton'", AppImageButton.class);
  }

  @Override
  public void unbind() {
    BusinessOwnerViewHolder target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are cleared, so this binding no longer references
    // the holder.
    this.target = null;

    target.iconImage = null;
    target.bizUidText = null;
    target.bizColorIcon = null;
    target.bizNameText = null;
    target.bizReclaimText = null;
    target.messageButton = null;
  }
}
