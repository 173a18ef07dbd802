/*
 * Binds the single amount text view of a refund row from the row's inflated view and nulls it
 * again on unbind. A second unbind throws, because the first one clears the stored target.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class TransactionsPage$RefundViewHolder_ViewBinding implements Unbinder {
  private TransactionsPage.RefundViewHolder target;

  public TransactionsPage$RefundViewHolder_ViewBinding(TransactionsPage.RefundViewHolder target,
      View source) {
    this.target = target;

    target.amount = Utils.findRequiredViewAsType(source, R.id.textview_amount, "field 'amount'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsPage.RefundViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amount = null;
  }
}
