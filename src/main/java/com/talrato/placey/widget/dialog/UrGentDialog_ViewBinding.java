/*
 * Assigns each UrGentDialog view field from the source view by resource id. All five are required
 * lookups that throw if a view is missing or has the wrong type, and unbind nulls the same five
 * fields.
 */
package com.talrato.placey.widget.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.rounded.RoundedButton;

public class UrGentDialog_ViewBinding implements Unbinder {
    private UrGentDialog target;

    public UrGentDialog_ViewBinding(UrGentDialog target, View source) {
        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
        target.tvTerm = Utils.findRequiredViewAsType(source, R.id.tv_term, "field 'tvTerm'", TextView.class);
        // The buttons are looked up as RoundedButton, so the layout must use that view class at
        // these ids.
        target.btnYes = Utils.findRequiredViewAsType(source, R.id.btn_yes, "field 'btnYes'", RoundedButton.class);
        target.btnNo = Utils.findRequiredViewAsType(source, R.id.btn_no, "field 'btnNo'", RoundedButton.class);
    }

    @Override
    public void unbind() {
        UrGentDialog target = this.target;
        // A second unbind call throws, since the first clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvDescription = null;
        target.tvTerm = null;
        target.btnYes = null;
        target.btnNo = null;
    }
}
