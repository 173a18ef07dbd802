/*
 * Connects an ArrowViewHolder to its layout. The constructor looks up iv_arrow in source and
 * stores it in target.arrow, and unbind clears that field again.
 */
package com.talrato.placey.ui.geoinfo.vh;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ArrowViewHolder_ViewBinding implements Unbinder {

    private ArrowViewHolder target;

    public ArrowViewHolder_ViewBinding(ArrowViewHolder target, View source) {
        this.target = target;

        target.arrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'arrow'", ImageView.class);
    }

    @Override
    public void unbind() {
        ArrowViewHolder target = this.target;
        // Nulling target on the first call makes any later unbind throw instead of clearing twice.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.arrow = null;
    }
}
