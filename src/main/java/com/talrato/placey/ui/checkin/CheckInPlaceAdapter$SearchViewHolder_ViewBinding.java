/*
 * Attaches the search box and clear icon of CheckInPlaceAdapter.SearchViewHolder from the search
 * row layout, and releases both in unbind.
 */
package com.talrato.placey.ui.checkin;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.SearchEditText;

public class CheckInPlaceAdapter$SearchViewHolder_ViewBinding implements Unbinder {
    private CheckInPlaceAdapter.SearchViewHolder target;

    public CheckInPlaceAdapter$SearchViewHolder_ViewBinding(CheckInPlaceAdapter.SearchViewHolder target, View source) {
        this.target = target;
        target.searchEditText = Utils.findRequiredViewAsType(source, R.id.search_edittext, "field 'searchEditText'", SearchEditText.class);
        target.clearImageView = Utils.findRequiredViewAsType(source, R.id.iv_clear, "field 'clearImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        CheckInPlaceAdapter.SearchViewHolder target = this.target;
        // A null target shows that unbind already ran, so a second call throws.
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.searchEditText = null;
            target.clearImageView = null;
        }
    }
}
