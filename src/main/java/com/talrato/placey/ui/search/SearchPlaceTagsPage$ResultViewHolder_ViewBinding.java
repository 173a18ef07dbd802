/*
 * Binds the hashtag result row's icon, title and post-count views onto the holder after the base
 * class binds its own views, and clears them again on unbind. The title field is looked up by the
 * hashtag view id.
 */
package com.talrato.placey.ui.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.common.search.SearchPage$ResultViewHolder_ViewBinding;

public class SearchPlaceTagsPage$ResultViewHolder_ViewBinding extends SearchPage$ResultViewHolder_ViewBinding {
  private SearchPlaceTagsPage.ResultViewHolder target;

  public SearchPlaceTagsPage$ResultViewHolder_ViewBinding(SearchPlaceTagsPage.ResultViewHolder target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup throws if the row has no view with that id or the view has the wrong type; the
    // quoted field name appears in that error.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.hashtag, "field 'title'", TextView.class);
    target.postsCount = Utils.findRequiredViewAsType(source, R.id.posts_count, "field 'postsCount'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchPlaceTagsPage.ResultViewHolder target = this.target;
    // A binding can be cleared once only; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.title = null;
    target.postsCount = null;

    // This subclass clears its own fields before the base class unbinds.
    super.unbind();
  }
}
