/*
 * Looks up the five views the PopIn card holder needs by resource id and assigns them to its
 * fields. A lookup fails with the field's name in its message when a view is missing or of the
 * wrong type. unbind clears those fields and the target reference, so a second call throws
 * IllegalStateException.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.IconButton;

public class PopInViewHolder_ViewBinding implements Unbinder {
  private PopInViewHolder target;

  public PopInViewHolder_ViewBinding(PopInViewHolder target, View source) {
    this.target = target;

    target.cardTitleTextView = Utils.findRequiredViewAsType(source, R.id.tv_card_title, "field 'cardTitleTextView'", TextView.class);
    target.cardIconImageView = Utils.findRequiredViewAsType(source, R.id.iv_card_icon, "field 'cardIconImageView'", ImageView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'descriptionTextView'", TextView.class);
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'actionButton'", IconButton.class);
    target.qaIconImageView = Utils.findRequiredViewAsType(source, R.id.iv_qa_icon, "field 'qaIconImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PopInViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the binding is single-use.
    this.target = null;

    target.cardTitleTextView = null;
    target.cardIconImageView = null;
    target.descriptionTextView = null;
    target.actionButton = null;
    target.qaIconImageView = null;
  }
}
