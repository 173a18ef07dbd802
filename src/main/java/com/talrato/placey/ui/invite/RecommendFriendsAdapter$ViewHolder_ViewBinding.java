/*
 * Binds the eight row views of a RecommendFriendsAdapter.ViewHolder from a recommend_user layout
 * and clears them on unbind. The same fields serve both plain rows and FollowViewHolder rows,
 * since FollowViewHolder subclasses ViewHolder and declares no bound fields of its own.
 */
package com.talrato.placey.ui.invite;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.UserIconView;

public class RecommendFriendsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RecommendFriendsAdapter.ViewHolder target;

  /**
   * The ViewHolder constructor uses imageOfficial, uid, listView, requested and action right after
   * super(), so these fields must already be set by then.
   */
  public RecommendFriendsAdapter$ViewHolder_ViewBinding(RecommendFriendsAdapter.ViewHolder target, View source) {
    this.target = target;

    // userActionView is typed as a plain View, so findRequiredView is enough and no type check is
    // made.
    target.userActionView = Utils.findRequiredView(source, R.id.user_action_view, "field 'userActionView'");
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", RecyclerView.class);
    target.userIcon = Utils.findRequiredViewAsType(source, R.id.user_icon_view, "field 'userIcon'", UserIconView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
    target.uid = Utils.findRequiredViewAsType(source, R.id.textview_uid, "field 'uid'", TextView.class);
    target.imageOfficial = Utils.findRequiredViewAsType(source, R.id.image_official, "field 'imageOfficial'", AppImageView.class);
    target.action = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'action'", ImageButton.class);
    target.requested = Utils.findRequiredViewAsType(source, R.id.textview_requested, "field 'requested'", TextView.class);
  }

  @Override
  public void unbind() {
    RecommendFriendsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw and stops the fields being nulled twice.
    this.target = null;

    target.userActionView = null;
    target.listView = null;
    target.userIcon = null;
    target.name = null;
    target.uid = null;
    target.imageOfficial = null;
    target.action = null;
    target.requested = null;
  }
}
