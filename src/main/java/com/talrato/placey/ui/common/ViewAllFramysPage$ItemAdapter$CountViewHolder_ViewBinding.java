/*
 * Fills the count text field of the count cell holder from its inflated view by id, and clears it
 * again on unbind, which throws if called a second time.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ViewAllFramysPage$ItemAdapter$CountViewHolder_ViewBinding implements Unbinder {
  private ViewAllFramysPage.ItemAdapter.CountViewHolder target;

  public ViewAllFramysPage$ItemAdapter$CountViewHolder_ViewBinding(ViewAllFramysPage.ItemAdapter.CountViewHolder target, View source) {
    this.target = target;

    // The lookup is required, so a cell layout without text_count as a TextView fails here.
    target.count = Utils.findRequiredViewAsType(source, R.id.text_count, "field 'count'", TextView.class);
  }

  @Override
  public void unbind() {
    ViewAllFramysPage.ItemAdapter.CountViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.count = null;
  }
}
