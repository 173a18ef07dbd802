/*
 * A linear container whose child views act as tabs, with helpers to remove all tabs, count them
 * and find the selected one.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TabLayout extends LinearLayout {
  public TabLayout(Context context) {
    super(context);
    setup(context);
  }

  public TabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(context);
  }

  private void setup(Context context) {
    clearTabs();
  }

  public TabLayout clearTabs() {
    removeAllViews();
    return this;
  }

  /**
   * Returns the first selected child. With no selected child or no children it returns 0, the same
   * value as when the first tab is selected.
   */
  public int getSelectedTabIndex() {
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i).isSelected()) {
        return i;
      }
    }
    return 0;
  }

  public int getTabCount() {
    return getChildCount();
  }
}
