/*
 * A pill-shaped button made of a rounded background view, an icon, a centred label and a badge
 * that starts hidden. Its look follows the selected state: filled with backgroundColor with the
 * icon shown, or outlined in text_a20 with the icon hidden. setColor re-runs setSelected at once,
 * while setTextColor only stores a value for the next setSelected call.
 */
package com.talrato.placey.widget.color;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class ColorIconButton extends FreeLayout {

    private ColorRoundedCornerView background;
    private ImageView icon;
    private TextView label;
    private ImageView badge;
    /**
     * Label colour used only while selected; unselected labels are always white.
     */
    private int selectedTextColor = 0xFF000000;
    private int backgroundColor = 0xFF6A9EFF;

    public ColorIconButton(Context context) {
        super(context);
        setup(context);
    }

    public ColorIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ColorIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        background = new ColorRoundedCornerView(context);
        addChild(background, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The stroke type sets the pill geometry. Whether it is filled or outlined is chosen by
        // setStyle in setSelected.
        background.setType(ColorRoundedCornerView.TYPE_ROUNDED_RECT_STROKE);
        icon = new ImageView(context);
        // With no horizontal rule, the icon is positioned independently of the centred label.
        addChildWithRules(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL});
        setWidthInDp(icon, 24);
        setHeightInDp(icon, 24);
        setMarginInDp(icon, 8, 0, 8, 0);
        label = new TextView(context);
        addChildWithRules(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_IN_PARENT});
        label.setTextSize(14);
        label.setTextColor(Color.WHITE);
        label.setTypeface(null, Typeface.BOLD);

        badge = new ImageView(context);
        // Placed after the label, so it follows the label's centred position.
        addChildRelativeTo(badge, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, new int[]{RelativeLayout.CENTER_VERTICAL}, label, new int[]{RelativeLayout.END_OF});
        badge.setImageResource(R.drawable.alert_icon_dm);
        badge.setVisibility(View.GONE);
        setWidthInDp(badge, 22);
        setHeightInDp(badge, 22);
        setMarginInDp(badge, 8, 0, 8, 0);
    }

    public void setColor(int color) {
        this.backgroundColor = color;
        this.postInvalidate();

        // Re-applies the current state so the new colour shows at once. Until setColor or
        // setSelected runs, the background keeps ColorRoundedCornerView's default colour and
        // alpha.
        setSelected(isSelected());
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // Uses text_a20's own alpha rather than full opacity, so the outline keeps that
            // colour's transparency.
            background.setColor(Color.alpha(ContextCompat.getColor(getContext(), R.color.text_a20)), ContextCompat.getColor(getContext(),
                    R.color.text_a20));
            background.setStyle(Paint.Style.STROKE);
            icon.setVisibility(View.GONE);
            label.setTextColor(selectedTextColor);
        }
        else {
            // Alpha 255 overrides the rounded view's default of 178, so the fill is opaque.
            background.setColor(255, backgroundColor);
            background.setStyle(Paint.Style.FILL_AND_STROKE);
            icon.setVisibility(View.VISIBLE);
            label.setTextColor(Color.WHITE);
        }
    }

    public void setText(int resId) {
        this.label.setText(resId);
    }

    public void setTextColor(int color) {
        this.selectedTextColor = color;
    }

    public void setText(CharSequence text) {
        this.label.setText(text);
    }
}
