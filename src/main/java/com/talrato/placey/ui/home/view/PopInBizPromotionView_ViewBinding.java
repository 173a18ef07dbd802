/*
 * ButterKnife binding that assigns PopInBizPromotionView's five annotated fields from a source
 * view and clears them in unbind; ButterKnife.bind creates it, as
 * PopInBizPromotionView.onAttachedToWindow does with the inflated layout.
 */
package com.talrato.placey.ui.home.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.IconButton;

public class PopInBizPromotionView_ViewBinding implements Unbinder {
  private PopInBizPromotionView target;

  public PopInBizPromotionView_ViewBinding(PopInBizPromotionView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has a different type, and
    // the quoted field name appears in that error message.
    target.followBizTextView = Utils.findRequiredViewAsType(source, R.id.textview_follow_biz, "field 'followBizTextView'", TextView.class);
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'iconImageView'", ImageView.class);
    target.uidTextView = Utils.findRequiredViewAsType(source, R.id.textview_uid, "field 'uidTextView'", TextView.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.button_follow, "field 'followButton'", IconButton.class);
    target.skipTextView = Utils.findRequiredViewAsType(source, R.id.textview_skip, "field 'skipTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PopInBizPromotionView target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.followBizTextView = null;
    target.iconImageView = null;
    target.uidTextView = null;
    target.followButton = null;
    target.skipTextView = null;
  }
}
