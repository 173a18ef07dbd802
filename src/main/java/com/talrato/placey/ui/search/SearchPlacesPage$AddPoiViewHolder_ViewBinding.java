/*
 * Binds the add-place row's addNewTextView on top of the result-row bindings, and on unbind clears
 * that field before the parent binding clears the rest.
 */
package com.talrato.placey.ui.search;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class SearchPlacesPage$AddPoiViewHolder_ViewBinding extends SearchPlacesPage$ResultViewHolder_ViewBinding {
  private SearchPlacesPage.AddPoiViewHolder target;

  public SearchPlacesPage$AddPoiViewHolder_ViewBinding(SearchPlacesPage.AddPoiViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType needs R.id.addNewTextView in the inflated layout: if the view is
    // missing, binding fails here rather than at the first click.
    target.addNewTextView = Utils.findRequiredViewAsType(source, R.id.addNewTextView, "field 'addNewTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchPlacesPage.AddPoiViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addNewTextView = null;

    super.unbind();
  }
}
