/*
 * Connects TimeZoneFilter's rounded list container and its title TextView from the inflated filter
 * layout, nulls both on unbind, and throws IllegalStateException on a second unbind.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class TimeZoneFilter_ViewBinding implements Unbinder {
  private TimeZoneFilter target;

  public TimeZoneFilter_ViewBinding(TimeZoneFilter target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    // The layout id title_text is bound to the field nameTextView, so a change to either name must
    // keep this pairing.
    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'nameTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TimeZoneFilter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.nameTextView = null;
  }
}
