/*
 * Wires the seven view fields of the user row holder from its inflated layout and clears them
 * again. The constructor must be given a view that contains every listed id, because each lookup
 * is required and fails when the id is missing or the view has another type. unbind then nulls the
 * same fields and can succeed only once per binding.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppImageButton;
import com.talrato.placey.widget.AppImageView;
import com.talrato.placey.widget.UserIconView;

public class UserAdapter$UserViewHolder_ViewBinding implements Unbinder {
    private UserAdapter.UserViewHolder target;
    
    public UserAdapter$UserViewHolder_ViewBinding(UserAdapter.UserViewHolder target, View source) {
        this.target = target;
        
        // Each lookup passes a field description that appears in the error raised when the id is
        // absent or the view is not of the given class.
        target.userIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'userIcon'", UserIconView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.uidLayout = Utils.findRequiredViewAsType(source, R.id.uid_layout, "field 'uidLayout'", ConstraintLayout.class);
        target.uid = Utils.findRequiredViewAsType(source, R.id.uid, "field 'uid'", TextView.class);
        target.action = Utils.findRequiredViewAsType(source, R.id.button_action, "field 'action'", AppImageButton.class);
        target.requested = Utils.findRequiredViewAsType(source, R.id.textview_requested, "field 'requested'", TextView.class);
        target.imageOfficial = Utils.findRequiredViewAsType(source, R.id.img_official, "field 'imageOfficial'", AppImageView.class);
    }
    
    @Override
    public void unbind() {
        UserAdapter.UserViewHolder target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before nulling the fields makes any later unbind throw.
        this.target = null;
        
        target.userIcon = null;
        target.name = null;
        target.uidLayout = null;
        target.uid = null;
        target.action = null;
        target.requested = null;
        target.imageOfficial = null;
    }
}
