/*
 * A colour swatch: a circle with a centred check mark that is shown only while selected.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ColorSelectView extends FreeLayout {
    public ColorCircleView circle;
    public ImageView checkIcon;
    /**
     * Shadows View's selection state for isSelected. Writing it directly skips the check-mark
     * update, so use setSelected.
     */
    public boolean selected = false;

    public ColorSelectView(Context context) {
        super(context);
        circle = new ColorCircleView(context);
        addChild(circle, 32, 32);
        circle.setColor(0xFF53315B);

        checkIcon = new ImageView(context);
        addChildWithRules(checkIcon, 20, 20, new int[]{RelativeLayout.CENTER_IN_PARENT});
        checkIcon.setImageResource(R.drawable.select_color_check);
        checkIcon.setVisibility(View.GONE);
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // super is still called so that View's own selected drawable state stays in step.
        super.setSelected(selected);
        this.selected = selected;
        if (selected) {
            checkIcon.setVisibility(View.VISIBLE);
        }
        else {
            checkIcon.setVisibility(View.GONE);
        }
    }
}
