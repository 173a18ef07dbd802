/*
 * ButterKnife binding that fills PublishSucceededView's six annotated fields from the inflated
 * layout and nulls them again in unbind.
 */
package com.talrato.placey.ui.home.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class PublishSucceededView_ViewBinding implements Unbinder {
  private PublishSucceededView target;

  public PublishSucceededView_ViewBinding(PublishSucceededView target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view's class doesn't match, and names the
    // field in the message.
    target.popInImageView = Utils.findRequiredViewAsType(source, R.id.iv_popin, "field 'popInImageView'", ImageView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'descriptionTextView'", TextView.class);
    target.bonusRushTextView = Utils.findRequiredViewAsType(source, R.id.tv_bonus_rush, "field 'bonusRushTextView'", TextView.class);
    // The avatar container is checked only as a ViewGroup, so any container type passes here; the
    // avatar code then relies on its children's params being MarginLayoutParams.
    target.nearbyFramyersView = Utils.findRequiredViewAsType(source, R.id.nearby_framyers_view, "field 'nearbyFramyersView'", ViewGroup.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.btn_done, "field 'doneButton'", Button.class);
    target.cancelTextView = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'cancelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PublishSucceededView target = this.target;
    // Unbinding twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.popInImageView = null;
    target.descriptionTextView = null;
    target.bonusRushTextView = null;
    target.nearbyFramyersView = null;
    target.doneButton = null;
    target.cancelTextView = null;
  }
}
