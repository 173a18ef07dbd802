/*
 * Resolves the threshold and refund text views of the billing summary row with
 * findRequiredViewAsType. That call fails and names the quoted field when an id is missing or the
 * view has another type. unbind nulls both fields and may run only once.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class TransactionsPage$ThresholdViewHolder_ViewBinding implements Unbinder {
  private TransactionsPage.ThresholdViewHolder target;

  public TransactionsPage$ThresholdViewHolder_ViewBinding(TransactionsPage.ThresholdViewHolder target,
      View source) {
    this.target = target;

    target.threshold = Utils.findRequiredViewAsType(source, R.id.textview_threshold, "field 'threshold'", TextView.class);
    target.refund = Utils.findRequiredViewAsType(source, R.id.textview_refund, "field 'refund'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsPage.ThresholdViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.threshold = null;
    target.refund = null;
  }
}
