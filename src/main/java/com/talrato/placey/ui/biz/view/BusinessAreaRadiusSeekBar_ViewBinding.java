/*
 * Binds the radius seek bar and its label by id, and releases both on unbind.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class BusinessAreaRadiusSeekBar_ViewBinding implements Unbinder {
  private BusinessAreaRadiusSeekBar target;

  public BusinessAreaRadiusSeekBar_ViewBinding(BusinessAreaRadiusSeekBar target, View source) {
    this.target = target;

    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekBar'", SeekBar.class);
    target.radiusTextView = Utils.findRequiredViewAsType(source, R.id.textview_radius, "field 'radiusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    BusinessAreaRadiusSeekBar target = this.target;
    // Unbinding twice throws IllegalStateException because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.seekBar = null;
    target.radiusTextView = null;
  }
}
