package com.talrato.placey.ui.profile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.placey.R;

/**
 * The settings form's "claimed places" row: its label, and the value the form writes (the one
 * claimed place's name, or how many there are). Tapping the row is the form's to handle.
 */
public class SettingClaimedPlaceView extends LinearLayout {
  public final TextView valueText;

  public SettingClaimedPlaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TextView label = new TextView(context);
    label.setText(R.string.setting_claimed_geoinfo);
    addView(label);
    valueText = new TextView(context);
    addView(valueText);
  }
}
