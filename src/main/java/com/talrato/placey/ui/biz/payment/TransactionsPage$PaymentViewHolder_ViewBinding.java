/*
 * Finds the seven child views of one payment row by id and stores them in the holder's fields.
 * Each lookup fails at once if its id is missing or the view has another type, and the quoted
 * field name appears in that error. The binding keeps its own reference to the holder, and unbind
 * nulls every field again.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class TransactionsPage$PaymentViewHolder_ViewBinding implements Unbinder {
  private TransactionsPage.PaymentViewHolder target;

  public TransactionsPage$PaymentViewHolder_ViewBinding(TransactionsPage.PaymentViewHolder target,
      View source) {
    this.target = target;

    target.id = Utils.findRequiredViewAsType(source, R.id.textview_id, "field 'id'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.textview_amount, "field 'amount'", TextView.class);
    target.error = Utils.findRequiredViewAsType(source, R.id.textview_error, "field 'error'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.textview_type, "field 'type'", TextView.class);
    target.fourDigits = Utils.findRequiredViewAsType(source, R.id.textview_4digits, "field 'fourDigits'", TextView.class);
    target.brand = Utils.findRequiredViewAsType(source, R.id.imageview_brand, "field 'brand'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The stored target is cleared before the fields, so a second unbind finds null and throws.
    // Each binding can release its views only once.
    TransactionsPage.PaymentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.id = null;
    target.amount = null;
    target.error = null;
    target.name = null;
    target.type = null;
    target.fourDigits = null;
    target.brand = null;
  }
}
