/*
 * Attaches the points and description text views of ChallengeSinglePostAdapter.HeaderViewHolder
 * from the header layout, and releases them again in unbind.
 */
package com.talrato.placey.ui.challenge.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ChallengeSinglePostAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private ChallengeSinglePostAdapter.HeaderViewHolder target;

    public ChallengeSinglePostAdapter$HeaderViewHolder_ViewBinding(ChallengeSinglePostAdapter.HeaderViewHolder target, View source) {
        this.target = target;
        target.pointText = Utils.findRequiredViewAsType(source, R.id.point_text, "field 'pointText'", TextView.class);
        target.descriptionText = Utils.findRequiredViewAsType(source, R.id.description_text, "field 'descriptionText'", TextView.class);
    }

    @Override
    public void unbind() {
        ChallengeSinglePostAdapter.HeaderViewHolder target = this.target;
        // A null target means unbind already ran. A repeat call throws instead of clearing the
        // fields a second time.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.pointText = null;
            target.descriptionText = null;
        }
    }
}
