/*
 * Builds a 44dp-high action row: an icon and a text label centred together, plus a thin grey
 * divider at the end edge. Label text and icon can come from XML attributes, which are read once
 * in setupViews. The code-only constructor passes no attributes, which leaves the label empty and
 * the icon without a bitmap.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ColorActionButton extends FreeLayout {
    public FreeLayout container;

    public ColorIcon icon;
    public TextView label;
    public View divider;

    public ColorActionButton(Context context) {
        super(context);
        setupViews(context, null);
    }

    /**
     * a may be null. When it is not null it is consumed and recycled here, so callers must not use
     * it afterwards.
     */
    private void setupViews(Context context, TypedArray a) {
        container = new FreeLayout(context);
        addChild(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setHeightInDp(container, 44);

        // This inner wrapper holds the icon and label side by side and is itself centred, so the
        // pair stays centred whatever the label's length.
        FreeLayout inner = new FreeLayout(container.getContext());
        container.addChildWithRules(inner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});

        icon = new ColorIcon(context);
        inner.addChildWithRules(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL});
        setWidthInDp(icon, 24);
        setHeightInDp(icon, 24);
        setMargin(icon, 6, 0, 6, 0);
        label = new TextView(context);
        // END_OF places the label after the icon in reading order, which follows the layout
        // direction.
        inner.addChildRelativeTo(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL}, icon,
                new int[]{RelativeLayout.END_OF});
        label.setTextColor(Color.BLACK);
        label.setTextSize(14);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        setPaddingInDp(label, 4, 0, 4, 0);

        divider = new View(context);
        container.addChildWithRules(divider, 1, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_VERTICAL});
        setHeightInDp(divider, 24);
        divider.setBackgroundColor(0xFFD8D8D8);

        if (a != null) {
            // the label text, then the icon resource
            if (a.hasValue(R.styleable.ColorActionButton_cab_b_label)) {
                label.setText(a.getString(R.styleable.ColorActionButton_cab_b_label));
            }
            if (a.hasValue(R.styleable.ColorActionButton_cab_a_icon)) {
                icon.setImageResourceId(a.getResourceId(R.styleable.ColorActionButton_cab_a_icon, -1));
            }

            a.recycle();
        }
    }

    public ColorActionButton(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so every XML path goes through the attribute-reading
        // constructor.
        this(context, attrs, 0);
    }

    public ColorActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorActionButton, defStyle, 0);
        setupViews(context, a);
    }
}
