/*
 * Binds the bid widget's status label on top of the parent widget's bindings, and releases it on
 * unbind.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class BidInputWidget_ViewBinding extends CurrencyInputWidget_ViewBinding {
  private BidInputWidget target;

  public BidInputWidget_ViewBinding(BidInputWidget target, View source) {
    super(target, source);

    this.target = target;

    target.statusTextView = Utils.findRequiredViewAsType(source, R.id.textview_status, "field 'statusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    BidInputWidget target = this.target;
    // A second unbind throws IllegalStateException because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusTextView = null;

    // The subclass field is cleared first, then the parent releases its own views.
    super.unbind();
  }
}
