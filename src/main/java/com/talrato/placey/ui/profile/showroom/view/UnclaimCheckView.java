/*
 * A checkbox-like row with a 40 dp icon and a full-width text label. Tapping anywhere on the row
 * flips the checked state and swaps the icon. An OnCheckedChangeListener is told only when the
 * state actually changes. All three constructors run the same setup.
 */
package com.talrato.placey.ui.profile.showroom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrato.placey.R;
import com.talrato.placey.widget.easyview.FreeLayout;

public class UnclaimCheckView extends FreeLayout {
  public ImageView checkIcon;
  public TextView label;
  /**
   * Starts unchecked, which matches the unselected icon set in setup.
   */
  private boolean checked = false;
  private CompoundButton.OnCheckedChangeListener listener;

  public UnclaimCheckView(Context context) {
    super(context);
    setup(context);
  }

  private void toggle(View v) {
    setChecked(!checked);
  }
  private void setup(Context context) {
    checkIcon = new ImageView(context);
    addChildWithRules(checkIcon, -2, -2, new int[]{11, 15});
    checkIcon.setImageResource(R.drawable.unselect_chat_room_list);
    setWidthInDp(checkIcon, 40);
    setHeightInDp(checkIcon, 40);
    label = new TextView(context);
    // The label is positioned against the check icon so the two sit side by side.
    addChildRelativeTo(label, -1, -2, new int[]{15}, checkIcon, new int[]{0});
    label.setTextSize(14);
    label.setTextColor(0xFF000000);
    setOnClickListener(this::toggle);
  }

  public boolean isChecked() {
    return checked;
  }

  /**
   * The icon is always redrawn, but the listener fires only on a real change. Example:
   * setChecked(true) twice in a row gives one callback.
   */
  public void setChecked(boolean checked) {
    boolean changed = this.checked != checked;
    this.checked = checked;
    checkIcon.setImageResource(checked ? R.drawable.select_chat_room_list : R.drawable.unselect_chat_room_list);
    if (changed && listener != null) {
      // There is no CompoundButton here, so the listener receives null as its button argument and
      // must rely only on the boolean.
      listener.onCheckedChanged(null, checked);
    }
  }

  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    this.listener = listener;
  }

  public UnclaimCheckView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public UnclaimCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(context);
  }
}
