/*
 * Fills RollingTextView's two text fields from a source view by id and fails if either view is
 * absent or has the wrong type. unbind clears them.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class RollingTextView_ViewBinding implements Unbinder {
  private RollingTextView target;

  public RollingTextView_ViewBinding(RollingTextView target, View source) {
    this.target = target;

    target.mValue = Utils.findRequiredViewAsType(source, R.id.rolling_textview_value, "field 'mValue'", TextView.class);
    target.mNewValue = Utils.findRequiredViewAsType(source, R.id.rolling_textview_new, "field 'mNewValue'", TextView.class);
  }

  @Override
  public void unbind() {
    RollingTextView target = this.target;
    // Clearing target makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mValue = null;
    target.mNewValue = null;
  }
}
