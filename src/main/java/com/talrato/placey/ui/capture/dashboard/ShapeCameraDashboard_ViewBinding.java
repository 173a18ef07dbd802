package com.talrato.placey.ui.capture.dashboard;

import android.view.View;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import com.talrato.placey.R;

public class ShapeCameraDashboard_ViewBinding extends BaseCameraDashboard_ViewBinding {
    private ShapeCameraDashboard target3;

    public ShapeCameraDashboard_ViewBinding(ShapeCameraDashboard target3, View source) {
        super(target3, source);
        this.target3 = target3;

        target3.shutterButton = Utils.findRequiredViewAsType(source, R.id.button_shutter, "field 'shutterButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        ShapeCameraDashboard target3 = this.target3;
        if (target3 == null) throw new IllegalStateException("Bindings already cleared.");
        this.target3 = null;

        target3.shutterButton = null;

        super.unbind();
    }
}
