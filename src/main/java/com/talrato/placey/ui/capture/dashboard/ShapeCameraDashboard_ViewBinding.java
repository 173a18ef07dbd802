/*
 * Adds the shutter button to the base camera dashboard binding. The super constructor binds the
 * shared views before the button is looked up. Unbind clears the button, then calls the super
 * unbind, and a repeated call throws.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ShapeCameraDashboard_ViewBinding extends BaseCameraDashboard_ViewBinding {
    private ShapeCameraDashboard target;

    public ShapeCameraDashboard_ViewBinding(ShapeCameraDashboard target, View source) {
        super(target, source);
        this.target = target;

        target.shutterButton = Utils.findRequiredViewAsType(source, R.id.button_shutter, "field 'shutterButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        ShapeCameraDashboard target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.shutterButton = null;

        super.unbind();
    }
}
