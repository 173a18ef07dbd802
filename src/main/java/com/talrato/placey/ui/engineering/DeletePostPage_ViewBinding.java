/*
 * Connects a DeletePostPage's swipe container and list view to views found by id under a root
 * view, and nulls both on unbind so the page keeps no views afterwards.
 */
package com.talrato.placey.ui.engineering;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class DeletePostPage_ViewBinding implements Unbinder {
  private DeletePostPage target;

  public DeletePostPage_ViewBinding(DeletePostPage target, View source) {
    this.target = target;

    target.mSwipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeContainer'", AppSwipeRefreshLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DeletePostPage target = this.target;
    // Unbind may run once; a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeContainer = null;
    target.mListView = null;
  }
}
