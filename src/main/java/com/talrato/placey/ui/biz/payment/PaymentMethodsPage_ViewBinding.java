/*
 * Looks up the page's required listView in the given root view when constructed, and sets it back
 * to null on unbind.
 */
package com.talrato.placey.ui.biz.payment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class PaymentMethodsPage_ViewBinding implements Unbinder {
  private PaymentMethodsPage target;

  public PaymentMethodsPage_ViewBinding(PaymentMethodsPage target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PaymentMethodsPage target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
