/*
 * Binds the visit-campaign create page's day picker, time picker, area-selection text views and
 * area container from the inflated layout into the page's fields. The parent binding runs first
 * and binds the shared fields. unbind works in reverse: it nulls these fields, then calls the
 * parent's unbind, so the subclass fields are cleared before the parent's.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.campaign.CampaignCreatePage_ViewBinding;
import com.talrato.placey.ui.biz.view.CampaignDayPicker;
import com.talrato.placey.ui.biz.view.CampaignTimePicker;

public class VisitCampaignCreatePage_ViewBinding extends CampaignCreatePage_ViewBinding {
  /**
   * Holds the bound page until unbind runs; null afterwards marks this binding as cleared.
   */
  private VisitCampaignCreatePage target;

  public VisitCampaignCreatePage_ViewBinding(VisitCampaignCreatePage target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup fails if the id is absent or the view is not of the given class, and the failure
    // message names the quoted field.
    target.dayPicker = Utils.findRequiredViewAsType(source, R.id.campaign_day_picker, "field 'dayPicker'", CampaignDayPicker.class);
    target.timerPicker = Utils.findRequiredViewAsType(source, R.id.campaign_time_picker, "field 'timerPicker'", CampaignTimePicker.class);
    target.selectAreaTextView = Utils.findRequiredViewAsType(source, R.id.textview_select_area, "field 'selectAreaTextView'", TextView.class);
    target.selectAreaErrorTextView = Utils.findRequiredViewAsType(source, R.id.textview_select_area_error, "field 'selectAreaErrorTextView'", TextView.class);
    target.bizAreaContainer = Utils.findRequiredViewAsType(source, R.id.biz_area, "field 'bizAreaContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    VisitCampaignCreatePage target = this.target;
    // A second unbind call throws here instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dayPicker = null;
    target.timerPicker = null;
    target.selectAreaTextView = null;
    target.selectAreaErrorTextView = null;
    target.bizAreaContainer = null;

    super.unbind();
  }
}
