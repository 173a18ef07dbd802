/*
 * Looks up the four InAppMessageNotification child views by id, failing if one is missing or has
 * another type. It stores them in the banner's fields and nulls them again on unbind.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class InAppMessageNotification_ViewBinding implements Unbinder {
  private InAppMessageNotification target;

  /**
   * The ids are searched under source, and the views found are written into target's fields.
   */
  public InAppMessageNotification_ViewBinding(InAppMessageNotification target, View source) {
    this.target = target;

    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'iconImageView'", ImageView.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'nameTextView'", TextView.class);
    target.textTextView = Utils.findRequiredViewAsType(source, R.id.textview_text, "field 'textTextView'", TextView.class);
    target.dismissButton = Utils.findRequiredViewAsType(source, R.id.button_dismiss, "field 'dismissButton'", Button.class);
  }

  @Override
  public void unbind() {
    InAppMessageNotification target = this.target;
    // The target reference is cleared before the fields, so a second unbind throws instead of
    // nulling them again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconImageView = null;
    target.nameTextView = null;
    target.textTextView = null;
    target.dismissButton = null;
  }
}
