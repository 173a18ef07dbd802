/*
 * Connects a StandaloneSearchPage's swipe container, list view and no-results text to views found
 * by id under a root view, and nulls them on unbind so the page keeps no views afterwards.
 */
package com.talrato.placey.ui.common.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class StandaloneSearchPage_ViewBinding implements Unbinder {
  private StandaloneSearchPage target;

  public StandaloneSearchPage_ViewBinding(StandaloneSearchPage target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class.
    target.mSwipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeContainer'", AppSwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
    target.mNoResultsTextView = Utils.findRequiredViewAsType(source, R.id.textview_no_results, "field 'mNoResultsTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    StandaloneSearchPage target = this.target;
    // A second unbind throws, because the target is dropped before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeContainer = null;
    target.mListView = null;
    target.mNoResultsTextView = null;
  }
}
