/*
 * Sets the user post list RecyclerView and HapticActionBar fields of a UserPostListPage by looking
 * up their ids in the inflated view, and clears both fields on unbind.
 */
package com.talrato.placey.ui.profile.showroom;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.haptic.HapticActionBar;

public class UserPostListPage_ViewBinding implements Unbinder {
    private UserPostListPage target;

    public UserPostListPage_ViewBinding(UserPostListPage target, View source) {
        this.target = target;

        target.userPostListView = Utils.findRequiredViewAsType(source, R.id.user_post_listview, "field 'userPostListView'", RecyclerView.class);
        target.actionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'actionBar'", HapticActionBar.class);
    }

    @Override
    public void unbind() {
        // The page is read into a local and the field nulled first, so a second unbind throws
        // instead of touching a released page.
        UserPostListPage target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.userPostListView = null;
        target.actionBar = null;
    }
}
