package com.talrato.placey.ui.profile.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

/**
 * The settings form's "payment methods" row, with a red dot (badgeView) the form shows when a
 * payment needs attention. Tapping the row is the form's to handle.
 */
public class SettingPaymentView extends LinearLayout {
  public final View badgeView;

  public SettingPaymentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TextView label = new TextView(context);
    label.setText(R.string.payment_methods);
    addView(label);
    badgeView = new View(context);
    GradientDrawable dot = new GradientDrawable();
    dot.setShape(GradientDrawable.OVAL);
    dot.setColor(0xFFFF3B30);
    badgeView.setBackground(dot);
    int size = DisplayUtils.dpToPx(8);
    addView(badgeView, new LayoutParams(size, size));
  }
}
