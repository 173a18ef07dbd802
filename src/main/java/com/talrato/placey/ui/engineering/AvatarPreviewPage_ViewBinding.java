/*
 * Assigns AvatarPreviewPage.listView from the view with id list_view, failing with the field's
 * name if that view is missing or is not a RecyclerView. unbind clears the field, and a second
 * unbind throws because target is already null.
 */
package com.talrato.placey.ui.engineering;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class AvatarPreviewPage_ViewBinding implements Unbinder {
  private AvatarPreviewPage target;

  public AvatarPreviewPage_ViewBinding(AvatarPreviewPage target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AvatarPreviewPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
