/*
 * Binds the preview page's area preview, date and time text views and day picker into its fields
 * after the parent binding has run. unbind clears them again before calling the parent's unbind.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.campaign.CampaignPreviewPage_ViewBinding;
import com.talrato.placey.ui.biz.view.BizAreaPreview;
import com.talrato.placey.ui.biz.view.CampaignDayPicker;

public class VisitCampaignPreviewPage_ViewBinding extends CampaignPreviewPage_ViewBinding {
  /**
   * Non-null only while bound; unbind uses null to detect a repeated call.
   */
  private VisitCampaignPreviewPage target;

  public VisitCampaignPreviewPage_ViewBinding(VisitCampaignPreviewPage target, View source) {
    super(target, source);

    this.target = target;

    // Each required lookup fails if the layout lacks the id or the view has another type, and the
    // message names the field.
    target.bizAreaPreview = Utils.findRequiredViewAsType(source, R.id.biz_area_preview, "field 'bizAreaPreview'", BizAreaPreview.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.textview_schedule_date, "field 'dateTextView'", TextView.class);
    target.timeTextView = Utils.findRequiredViewAsType(source, R.id.textview_schedule_time, "field 'timeTextView'", TextView.class);
    target.dayPicker = Utils.findRequiredViewAsType(source, R.id.campaign_day_picker, "field 'dayPicker'", CampaignDayPicker.class);
  }

  @Override
  public void unbind() {
    VisitCampaignPreviewPage target = this.target;
    // Throws on a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bizAreaPreview = null;
    target.dateTextView = null;
    target.timeTextView = null;
    target.dayPicker = null;

    // Parent fields are cleared last.
    super.unbind();
  }
}
