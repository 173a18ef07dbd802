/*
 * Connects the six child views of a RecommendUserItem to its fields and later clears them. The
 * constructor finds each view by id inside source and throws if one is missing or of another
 * class. unbind nulls the same fields and the target, so it works only once.
 */
package com.talrato.placey.ui.publish.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.UserIconView;
import com.talrato.placey.widget.color.BizColorIcon;

public class RecommendUserItem_ViewBinding implements Unbinder {
  private RecommendUserItem target;

  public RecommendUserItem_ViewBinding(RecommendUserItem target, View source) {
    this.target = target;

    target.userIcon = Utils.findRequiredViewAsType(source, R.id.user_icon, "field 'userIcon'", UserIconView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
    target.uid = Utils.findRequiredViewAsType(source, R.id.textview_uid, "field 'uid'", TextView.class);
    target.action = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'action'", AppImageButton.class);
    target.bizColorIcon = Utils.findRequiredViewAsType(source, R.id.biz_color_icon, "field 'bizColorIcon'", BizColorIcon.class);
    target.requested = Utils.findRequiredViewAsType(source, R.id.textview_requested, "field 'requested'", TextView.class);
  }

  @Override
  public void unbind() {
    RecommendUserItem target = this.target;
    // A second unbind throws here because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these fields are cleared, a call to the item's setUser would fail on the null action
    // and bizColorIcon fields.
    target.userIcon = null;
    target.name = null;
    target.uid = null;
    target.action = null;
    target.bizColorIcon = null;
    target.requested = null;
  }
}
