/*
 * Shows a read-only summary of a visit campaign: the place and area preview, the selected
 * weekdays, and the date and time ranges. It reads the inherited campaign field after the parent's
 * onFragmentCreated has run, so campaign and its schedule must be non-null by then. The "path"
 * argument must also be present for the area preview.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.ui.biz.campaign.CampaignPreviewPage;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.ui.biz.view.BizAreaPreview;
import com.talrato.placey.ui.biz.view.CampaignDayPicker;

public class VisitCampaignPreviewPage extends CampaignPreviewPage {

  private static final String TAG = VisitCampaignPreviewPage.class.getSimpleName();

  @BindView(R.id.biz_area_preview) BizAreaPreview bizAreaPreview;
  @BindView(R.id.textview_schedule_date) TextView dateTextView;
  @BindView(R.id.textview_schedule_time) TextView timeTextView;
  @BindView(R.id.campaign_day_picker) CampaignDayPicker dayPicker;

  @Override
  public int getLayoutResId() {
    return R.layout.visit_campaign_preview_page;
  }

  @Override
  public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);

    // "path" comes from the fragment arguments, so the caller must put it there when opening this
    // page.
    bizAreaPreview.setLocation(campaign.place, campaign.area, getArguments().getString("path"));

    dayPicker.setSelectedDays(campaign.schedule.days, true);
    // Clicks are disabled after the days are set, so the picker only displays the schedule and
    // cannot change it.
    dayPicker.setClickable(false);

    dateTextView.setText(formatDateRange());
    timeTextView.setText(formatTimeRange());
    Logger.d(TAG, "campaign: " + campaign.toJSONObject());
  }

  /**
   * Joins the formatted start and end with " - ". For example, if the formatter returns "09:00"
   * and "17:00", the text is "09:00 - 17:00".
   */
  private String formatTimeRange() {
    return String.format("%s - %s", CampaignDateTimeFormat.format(campaign.schedule.time.start),
            CampaignDateTimeFormat.format(campaign.schedule.time.end));
  }

  /**
   * Same pattern as the time range, but it uses formatDate on startDate and endDate.
   */
  private String formatDateRange() {
    return String.format("%s - %s", CampaignDateTimeFormat.formatDate(campaign.schedule.startDate),
            CampaignDateTimeFormat.formatDate(campaign.schedule.endDate));
  }

}
