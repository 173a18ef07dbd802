/*
 * Finds the title and list views of a HorizontalListViewViewHolder in its root view and assigns
 * them to the holder's fields, failing if either view is missing or has another type. unbind
 * clears both fields and may run only once.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class HorizontalListViewViewHolder_ViewBinding implements Unbinder {
  private HorizontalListViewViewHolder target;

  public HorizontalListViewViewHolder_ViewBinding(HorizontalListViewViewHolder target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.textview_title, "field 'title'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    HorizontalListViewViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the stored holder first is what makes a repeat call fail the check above.
    this.target = null;

    target.title = null;
    target.listView = null;
  }
}
