/*
 * Assigns the six view fields of UserFollowAdapter's user row holder, including its follow button,
 * from the inflated row view, and clears them in unbind. Every lookup is required, so a layout
 * that lacks any of these ids, or holds a view of another class under one of them, fails at
 * construction.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.UserIconView;
import com.talrato.placey.widget.styled.FollowButton;

public class UserFollowAdapter$UserViewHolder_ViewBinding implements Unbinder {
    private UserFollowAdapter.UserViewHolder target;
    
    public UserFollowAdapter$UserViewHolder_ViewBinding(UserFollowAdapter.UserViewHolder target, View source) {
        this.target = target;
        
        target.userIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'userIcon'", UserIconView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.uidLayout = Utils.findRequiredViewAsType(source, R.id.uid_layout, "field 'uidLayout'", ConstraintLayout.class);
        target.uid = Utils.findRequiredViewAsType(source, R.id.uid, "field 'uid'", TextView.class);
        // Must resolve to a FollowButton, since the adapter calls its init and setData methods on
        // every bind.
        target.followButton = Utils.findRequiredViewAsType(source, R.id.button_follow, "field 'followButton'", FollowButton.class);
        target.imageOfficial = Utils.findRequiredViewAsType(source, R.id.img_official, "field 'imageOfficial'", AppImageView.class);
    }
    
    @Override
    public void unbind() {
        UserFollowAdapter.UserViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Target is nulled before the fields, so a repeated unbind throws instead of clearing the
        // fields a second time.
        this.target = null;
        
        target.userIcon = null;
        target.name = null;
        target.uidLayout = null;
        target.uid = null;
        target.followButton = null;
        target.imageOfficial = null;
    }
}
