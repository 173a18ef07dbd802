/*
 * Looks up a PlaceViewHolder's four child views by id and assigns them to its fields, then clears
 * those fields again on unbind.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ClaimedGeoinfoPickPage$PlaceViewHolder_ViewBinding implements Unbinder {
    private ClaimedGeoinfoPickPage.PlaceViewHolder target;

    public ClaimedGeoinfoPickPage$PlaceViewHolder_ViewBinding(ClaimedGeoinfoPickPage.PlaceViewHolder target, View source) {
        this.target = target;

        // The icon lookup is optional and leaves the field null when the layout lacks that id; the
        // other three lookups throw if their view is missing.
        target.icon = Utils.findOptionalViewAsType(source, R.id.imageview_icon, "field 'icon'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'name'", TextView.class);
        target.address = Utils.findRequiredViewAsType(source, R.id.textview_address, "field 'address'", TextView.class);
        target.button = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.button, "field 'button'", ImageButton.class);
    }

    @Override
    public void unbind() {
        ClaimedGeoinfoPickPage.PlaceViewHolder target = this.target;
        // A second unbind throws, since target is nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.icon = null;
        target.name = null;
        target.address = null;
        target.button = null;
    }
}
