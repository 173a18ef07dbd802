/*
 * Binds the currency row holder's name text and selection image from its item view, and sets both
 * back to null on unbind. Unbinding twice throws IllegalStateException.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class SelectCurrencyPage$ItemViewHolder_ViewBinding implements Unbinder {
  private SelectCurrencyPage.ItemViewHolder target;

  public SelectCurrencyPage$ItemViewHolder_ViewBinding(SelectCurrencyPage.ItemViewHolder target,
      View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    // The selected field is bound from R.id.imageview.
    target.selected = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'selected'", ImageView.class);
  }

  @Override
  public void unbind() {
    SelectCurrencyPage.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.selected = null;
  }
}
