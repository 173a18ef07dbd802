/*
 * Binder for RecommendUserItem's six @BindView fields. The constructor looks up each id under
 * source, checks its type and assigns it to the target, and unbind() nulls the fields again. The
 * quoted field names appear in the error ButterKnife raises when a required view is missing or of
 * another type.
 */
package com.talrato.placey.ui.post;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.UserIconView;

public class RecommendUserItem_ViewBinding implements Unbinder {
  private RecommendUserItem target;

  /**
   * The first lookup that fails throws, and the fields after it stay unassigned.
   */
  public RecommendUserItem_ViewBinding(RecommendUserItem target, View source) {
    this.target = target;

    target.userIcon = Utils.findRequiredViewAsType(source, R.id.views_user, "field 'userIcon'", UserIconView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
    target.uid = Utils.findRequiredViewAsType(source, R.id.textview_uid, "field 'uid'", TextView.class);
    target.action = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'action'", AppImageButton.class);
    target.imageOfficial = Utils.findRequiredViewAsType(source, R.id.imageview_official, "field 'imageOfficial'", AppImageView.class);
    target.requested = Utils.findRequiredViewAsType(source, R.id.textview_requested, "field 'requested'", TextView.class);
  }

  @Override
  public void unbind() {
    RecommendUserItem target = this.target;
    // A second unbind() call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userIcon = null;
    target.name = null;
    target.uid = null;
    target.action = null;
    target.imageOfficial = null;
    target.requested = null;
  }
}
