/*
 * Binds the place result row's address view on top of the shared search result-row bindings. On
 * unbind it clears its own target first, so a second unbind throws IllegalStateException before
 * the parent binding runs.
 */
package com.talrato.placey.ui.search;

import android.view.View;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.common.search.SearchPage$ResultViewHolder_ViewBinding;

import me.grantland.widget.AutofitTextView;

public class SearchPlacesPage$ResultViewHolder_ViewBinding extends SearchPage$ResultViewHolder_ViewBinding {
  private SearchPlacesPage.ResultViewHolder target;

  public SearchPlacesPage$ResultViewHolder_ViewBinding(SearchPlacesPage.ResultViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // The address view is optional here: a layout without R.id.address leaves the field null
    // instead of failing the binding.
    target.address = Utils.findOptionalViewAsType(source, R.id.address, "field 'address'", AutofitTextView.class);
  }

  @Override
  public void unbind() {
    SearchPlacesPage.ResultViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.address = null;

    super.unbind();
  }
}
