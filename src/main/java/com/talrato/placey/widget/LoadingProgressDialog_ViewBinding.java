/*
 * Fills a LoadingProgressDialog's two view fields from views found by id under a source view, and
 * clears them again in unbind, which works once per binding.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class LoadingProgressDialog_ViewBinding implements Unbinder {
  private LoadingProgressDialog target;

  public LoadingProgressDialog_ViewBinding(LoadingProgressDialog target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type makes this throw, naming the quoted field.
    target.mCancelButton = Utils.findRequiredViewAsType(source, R.id.loading_button_cancel, "field 'mCancelButton'", Button.class);
    target.mWheel = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mWheel'", ProgressWheel.class);
  }

  @Override
  public void unbind() {
    LoadingProgressDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Because target is nulled first, a second unbind call throws at the check above.
    this.target = null;

    target.mCancelButton = null;
    target.mWheel = null;
  }
}
