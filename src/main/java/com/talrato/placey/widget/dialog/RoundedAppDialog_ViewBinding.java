/*
 * Fills each view field of a RoundedAppDialog by looking up its resource id in the source view,
 * and nulls them all again on unbind. Required lookups fail with an exception naming the field
 * when the view is absent or of the wrong type. The second positive button uses an optional lookup
 * and stays null when the layout lacks it.
 */
package com.talrato.placey.widget.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class RoundedAppDialog_ViewBinding implements Unbinder {
    private RoundedAppDialog target;

    public RoundedAppDialog_ViewBinding(RoundedAppDialog target, View source) {
        this.target = target;

        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTextView'", TextView.class);
        target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'descriptionTextView'", TextView.class);
        target.positiveButton = Utils.findRequiredViewAsType(source, R.id.btn_positive, "field 'positiveButton'", Button.class);
        target.positiveButton2 = Utils.findOptionalViewAsType(source, R.id.btn_positive_2, "field 'positiveButton2'", Button.class);
        target.negativeTextView = Utils.findRequiredViewAsType(source, R.id.tv_negative, "field 'negativeTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        RoundedAppDialog target = this.target;
        // Unbinding twice throws, because the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.descriptionTextView = null;
        target.positiveButton = null;
        target.positiveButton2 = null;
        target.negativeTextView = null;
    }
}
