package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class BidInputWidget_ViewBinding extends CurrencyInputWidget_ViewBinding {
  private BidInputWidget target4;

  public BidInputWidget_ViewBinding(BidInputWidget target4, View source) {
    super(target4, source);

    this.target4 = target4;

    // Throws if the inflated layout has no textview_status TextView.
    target4.statusTextView = Utils.findRequiredViewAsType(source, R.id.textview_status, "field 'statusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    BidInputWidget target4 = this.target4;
    if (target4 == null) throw new IllegalStateException("Bindings already cleared.");
    this.target4 = null;

    target4.statusTextView = null;

    super.unbind();
  }
}
