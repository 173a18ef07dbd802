/*
 * Binds the widget's three view fields. The constructor looks each child up by id in `source`,
 * checks its type and assigns it to the widget. `unbind` sets those fields back to null and can
 * run only once per binding.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CurrencyInputWidget_ViewBinding implements Unbinder {
  private CurrencyInputWidget target;

  public CurrencyInputWidget_ViewBinding(CurrencyInputWidget target, View source) {
    this.target = target;

    // The "field '…'" text names the field in the error raised when the view is missing or of the
    // wrong type.
    target.currencyTextView = Utils.findRequiredViewAsType(source, R.id.textview_currency, "field 'currencyTextView'", TextView.class);
    target.amountEditText = Utils.findRequiredViewAsType(source, R.id.edittext_amount, "field 'amountEditText'", EditText.class);
    target.errorTextView = Utils.findRequiredViewAsType(source, R.id.textview_error, "field 'errorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CurrencyInputWidget target = this.target;
    // `target` is nulled below, so a second `unbind` throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currencyTextView = null;
    target.amountEditText = null;
    target.errorTextView = null;
  }
}
