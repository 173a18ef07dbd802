/*
 * Binds WarningView's three view fields. ButterKnife.bind(this) finds this class by its name and
 * constructs it with the view as both target and source; unbind releases the references.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class WarningView_ViewBinding implements Unbinder {
  private WarningView target;

  public WarningView_ViewBinding(WarningView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is absent from the inflated layout, so a layout
    // lacking any of the three ids fails at bind time.
    target.mIconImageView = Utils.findRequiredViewAsType(source, R.id.imageview_icon, "field 'mIconImageView'", ImageView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.textview_title, "field 'mTitleTextView'", TextView.class);
    target.mDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.textview_description, "field 'mDescriptionTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    WarningView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconImageView = null;
    target.mTitleTextView = null;
    target.mDescriptionTextView = null;
  }
}
