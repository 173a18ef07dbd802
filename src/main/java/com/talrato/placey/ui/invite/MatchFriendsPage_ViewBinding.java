/*
 * Binds the action button and list view of a MatchFriendsPage by id, throwing if either view is
 * missing or has the wrong type. On unbind it nulls both fields so the page holds no view
 * references.
 */
package com.talrato.placey.ui.invite;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class MatchFriendsPage_ViewBinding implements Unbinder {
  private MatchFriendsPage target;

  public MatchFriendsPage_ViewBinding(MatchFriendsPage target, View source) {
    this.target = target;

    target.actionButton = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'actionButton'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MatchFriendsPage target = this.target;
    // target is cleared before the fields, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionButton = null;
    target.listView = null;
  }
}
