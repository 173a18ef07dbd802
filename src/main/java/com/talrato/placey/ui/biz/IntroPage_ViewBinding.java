/*
 * Fills IntroPage's four bound fields from the given root view, and sets them back to null on
 * unbind. Each lookup fails, naming the quoted field, if the id is missing or has another view
 * type.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.widget.PageIndicator;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.R;

public class IntroPage_ViewBinding implements Unbinder {
  private IntroPage target;

  public IntroPage_ViewBinding(IntroPage target, View source) {
    this.target = target;

    target.mActionBar = Utils.findRequiredViewAsType(source, R.id.action_bar, "field 'mActionBar'", HapticActionBar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.indicator, "field 'mIndicator'", PageIndicator.class);
    target.mGetStartedButton = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.button_get_started, "field 'mGetStartedButton'", Button.class);
  }

  @Override
  public void unbind() {
    IntroPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes a second unbind throw IllegalStateException at the check
    // above.
    this.target = null;

    target.mActionBar = null;
    target.mViewPager = null;
    target.mIndicator = null;
    target.mGetStartedButton = null;
  }
}
