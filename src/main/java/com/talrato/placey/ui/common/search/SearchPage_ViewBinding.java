/*
 * Connects a SearchPage's swipe container, list view and loading view to views found by id under a
 * root view, and clears those references again on unbind.
 */
package com.talrato.placey.ui.common.search;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class SearchPage_ViewBinding implements Unbinder {
  private SearchPage target;

  public SearchPage_ViewBinding(SearchPage target, View source) {
    this.target = target;

    // Each required lookup throws when the id is absent or, for typed lookups, when the view has
    // another class; the quoted field name appears in that error.
    target.mSwipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeContainer'", AppSwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
    target.mLoadingView = Utils.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
  }

  @Override
  public void unbind() {
    SearchPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeContainer = null;
    target.mListView = null;
    target.mLoadingView = null;
  }
}
