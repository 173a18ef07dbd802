/*
 * Fills and clears the picker field of a CountryCodeDialog by looking up the R.id.ccp view in a
 * given root view.
 */
package com.talrato.placey.ui.invite;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.hbb20.CountryCodePicker;

public class CountryCodeDialog_ViewBinding implements Unbinder {
  private CountryCodeDialog target;

  public CountryCodeDialog_ViewBinding(CountryCodeDialog target, View source) {
    this.target = target;

    target.picker = Utils.findRequiredViewAsType(source, R.id.ccp, "field 'picker'", CountryCodePicker.class);
  }

  @Override
  public void unbind() {
    CountryCodeDialog target = this.target;
    // A second unbind call throws, because the first one has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.picker = null;
  }
}
