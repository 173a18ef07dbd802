/*
 * Wires the four CreditCardPreview child views to its fields by id, failing with the quoted field
 * name if a view is missing or of the wrong type. unbind clears those fields again.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CreditCardPreview_ViewBinding implements Unbinder {
  private CreditCardPreview target;

  public CreditCardPreview_ViewBinding(CreditCardPreview target, View source) {
    this.target = target;

    target.brandImageView = Utils.findRequiredViewAsType(source, R.id.imageview_brand, "field 'brandImageView'", ImageView.class);
    target.fourDigitsTextView = Utils.findRequiredViewAsType(source, R.id.textview_4digits, "field 'fourDigitsTextView'", TextView.class);
    target.selectedImageView = Utils.findRequiredViewAsType(source, R.id.imageview_selected, "field 'selectedImageView'", ImageView.class);
    target.alertImageView = Utils.findRequiredViewAsType(source, R.id.imageview_alert, "field 'alertImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    CreditCardPreview target = this.target;
    // Calling unbind a second time throws, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.brandImageView = null;
    target.fourDigitsTextView = null;
    target.selectedImageView = null;
    target.alertImageView = null;
  }
}
