/*
 * Binds the views-count and likes-count labels of UserFollowAdapter's summary row holder by id and
 * releases them on unbind. Both ids are required in the source view.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class UserFollowAdapter$ViewsAndLikesViewHolder_ViewBinding implements Unbinder {
    private UserFollowAdapter.ViewsAndLikesViewHolder target;
    
    /**
     * Source is the inflated summary row; each lookup's description names the field in any error
     * raised for a missing or mistyped view.
     */
    public UserFollowAdapter$ViewsAndLikesViewHolder_ViewBinding(UserFollowAdapter.ViewsAndLikesViewHolder target,
                                                           View source) {
        this.target = target;
        
        target.viewsCountTextView = Utils.findRequiredViewAsType(source, R.id.views_count,
                "field 'viewsCountTextView'", TextView.class);
        target.likesCountTextView = Utils.findRequiredViewAsType(source, R.id.likes_count,
                "field 'likesCountTextView'", TextView.class);
    }
    
    @Override
    public void unbind() {
        UserFollowAdapter.ViewsAndLikesViewHolder target = this.target;
        // Only the first unbind succeeds; later calls throw.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        
        target.viewsCountTextView = null;
        target.likesCountTextView = null;
    }
}
