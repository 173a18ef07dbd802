/*
 * Binds the page's RecyclerView field from the root view and sets it back to null on unbind. A
 * second unbind throws IllegalStateException because the first one clears the target.
 */
package com.talrato.placey.ui.biz;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class SelectCurrencyPage_ViewBinding implements Unbinder {
  private SelectCurrencyPage target;

  public SelectCurrencyPage_ViewBinding(SelectCurrencyPage target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SelectCurrencyPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
