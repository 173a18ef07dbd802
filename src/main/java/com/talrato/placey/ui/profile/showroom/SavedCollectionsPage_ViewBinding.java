/*
 * Fills SavedCollectionsPage's four bound view fields from an inflated layout and clears them
 * again, in the form Butter Knife's Unbinder expects.
 */
package com.talrato.placey.ui.profile.showroom;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class SavedCollectionsPage_ViewBinding implements Unbinder {
  private SavedCollectionsPage target;

  public SavedCollectionsPage_ViewBinding(SavedCollectionsPage target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view with that id is missing or has another type, so the
    // layout must contain all four.
    target.collectionsLayout = Utils.findRequiredViewAsType(source, R.id.collections_layout, "field 'collectionsLayout'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.item_layout, "field 'itemLayout'", FreeLayout.class);
    target.collectionsList = Utils.findRequiredViewAsType(source, R.id.collections_listview, "field 'collectionsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SavedCollectionsPage target = this.target;
    // unbind may run once per binding; a second call throws because target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the page's references to the views.
    target.collectionsLayout = null;
    target.scrollView = null;
    target.itemLayout = null;
    target.collectionsList = null;
  }
}
