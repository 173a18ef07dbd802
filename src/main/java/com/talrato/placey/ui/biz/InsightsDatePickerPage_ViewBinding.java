/*
 * Connects InsightsDatePickerPage's bound fields to the views of an inflated layout and releases
 * them again. The constructor looks up each id under source with ButterKnife's
 * Utils.findRequiredViewAsType, which throws if a view is missing or has the wrong type, so
 * binding either sets all thirteen fields or fails. unbind nulls those fields and the target
 * reference so the page no longer holds the views.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class InsightsDatePickerPage_ViewBinding implements Unbinder {
  private InsightsDatePickerPage target;

  /**
   * The page's fields are package-private, so this class in the same package can assign them
   * directly. Each quoted string names the field in the error message when its lookup fails.
   */
  public InsightsDatePickerPage_ViewBinding(InsightsDatePickerPage target, View source) {
    this.target = target;

    target.periodText = Utils.findRequiredViewAsType(source, R.id.period_text, "field 'periodText'", TextView.class);
    target.hoursIcon = Utils.findRequiredViewAsType(source, R.id.hours_icon, "field 'hoursIcon'", ImageView.class);
    target.hoursIcon2 = Utils.findRequiredViewAsType(source, R.id.hours_icon2, "field 'hoursIcon2'", ImageView.class);
    target.last7DaysText = Utils.findRequiredViewAsType(source, R.id.last_7_days_text, "field 'last7DaysText'", TextView.class);
    target.last14DaysText = Utils.findRequiredViewAsType(source, R.id.last_14_days_text, "field 'last14DaysText'", TextView.class);
    target.last1monthText = Utils.findRequiredViewAsType(source, R.id.last_1_month_text, "field 'last1monthText'", TextView.class);
    target.chooseATimePeriodText = Utils.findRequiredViewAsType(source, R.id.choose_a_time_period_text, "field 'chooseATimePeriodText'", TextView.class);
    target.startLayout = Utils.findRequiredViewAsType(source, R.id.start_layout, "field 'startLayout'", RelativeLayout.class);
    target.startIcon = Utils.findRequiredViewAsType(source, R.id.start_icon, "field 'startIcon'", ImageView.class);
    target.startText = Utils.findRequiredViewAsType(source, R.id.start_text, "field 'startText'", TextView.class);
    target.endLayout = Utils.findRequiredViewAsType(source, R.id.end_layout, "field 'endLayout'", RelativeLayout.class);
    target.endIcon = Utils.findRequiredViewAsType(source, R.id.end_icon, "field 'endIcon'", ImageView.class);
    target.endText = Utils.findRequiredViewAsType(source, R.id.end_text, "field 'endText'", TextView.class);
  }

  /**
   * Clearing this.target before the fields means only the first call succeeds; a second call finds
   * target null and throws.
   */
  @Override
  public void unbind() {
    InsightsDatePickerPage target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.periodText = null;
    target.hoursIcon = null;
    target.hoursIcon2 = null;
    target.last7DaysText = null;
    target.last14DaysText = null;
    target.last1monthText = null;
    target.chooseATimePeriodText = null;
    target.startLayout = null;
    target.startIcon = null;
    target.startText = null;
    target.endLayout = null;
    target.endIcon = null;
    target.endText = null;
  }
}
