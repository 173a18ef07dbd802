/*
 * Form page for creating a visit campaign, built on CampaignCreatePage. It opens
 * BizAreaSelectionPage to choose a place and area. When that page returns place, area and
 * screenshot path, it stores them on the campaign and swaps the area placeholder for a preview. It
 * also edits the campaign's days and time, counts the scheduled days that fall on selected
 * weekdays, and checks that an area is set before creating.
 */
package com.talrato.placey.ui.biz.campaign.vc;

import java.util.stream.Collectors;
import com.talrato.app.stream.Stream;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.ui.biz.campaign.CampaignCreatePage;
import com.talrato.placey.ui.biz.campaign.CampaignPreviewPage;
import com.talrato.placey.ui.biz.campaign.AreaScreenshotter;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.ui.biz.view.BizAreaPreview;
import com.talrato.placey.ui.biz.view.CampaignDayPicker;
import com.talrato.placey.ui.biz.view.CampaignTimePicker;
import com.talrato.placey.util.DisplayUtils;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.TimeZone;

public class VisitCampaignCreatePage extends CampaignCreatePage {
  private static final String TAG = VisitCampaignCreatePage.class.getSimpleName();

  @BindView(R.id.biz_area)
  ViewGroup bizAreaContainer;
  @BindView(R.id.textview_select_area)
  TextView selectAreaTextView;
  @BindView(R.id.textview_select_area_error)
  TextView selectAreaErrorTextView;
  @BindView(R.id.campaign_day_picker)
  CampaignDayPicker dayPicker;
  @BindView(R.id.campaign_time_picker)
  CampaignTimePicker timerPicker;

  BizAreaPreview bizAreaPreview;

  @Override public void onFragmentCreated(View v, Bundle savedInstanceState) {
    super.onFragmentCreated(v, savedInstanceState);

    // select area
    selectAreaTextView.setOnClickListener(view -> BizAreaSelectionPage.start(this, campaign, true));
    selectAreaErrorTextView.setVisibility(View.INVISIBLE);

    // dates
    startDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.startDate));
    endDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.endDate));

    // days
    dayPicker.setEnabledDays(CampaignDayPicker.DAY_INDICES);
    dayPicker.setSelectedDays(campaign.schedule.days);
    dayPicker.setOnDaysSelectListener(strings -> {
      // The list contents are replaced rather than the list itself, and the budget is checked
      // again after each change.
      campaign.schedule.days.clear();
      campaign.schedule.days.addAll(strings);
      budgetInputWidget.validate();
    });

    // campaign time
    timerPicker.setOnTimeChangeListener(schedule -> campaign.schedule.time = schedule);
    timerPicker.setScheduleTime(campaign.schedule.time);
  }

  public void showBizAreaPreview(String path) {
    if (bizAreaPreview == null) {
      // On the first call, the placeholder container is swapped for a preview at the same child
      // index, with 16dp side, 12dp top and 24dp bottom margins. Later calls only update the
      // existing preview.
      ViewGroup cont = (ViewGroup)bizAreaContainer.getParent();
      int index = cont.indexOfChild(bizAreaContainer);
      bizAreaPreview = new BizAreaPreview(getContext());
      bizAreaPreview.setOnClickListener(view -> BizAreaSelectionPage.start(this, campaign, true));
      cont.removeView(bizAreaContainer);
      cont.addView(bizAreaPreview, index);
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)bizAreaPreview.getLayoutParams();
      params.leftMargin  = params.rightMargin = DisplayUtils.dpToPx(16.0f);
      params.topMargin   = DisplayUtils.dpToPx(12.0f);
      params.bottomMargin= DisplayUtils.dpToPx(24.0f);
      bizAreaPreview.setLayoutParams(params);
    }
    updatePreview(path);
  }

  public void updatePreview(String path) {
    // Expects bizAreaPreview to exist, which showBizAreaPreview ensures before calling this.
    bizAreaPreview.setLocation(campaign.place, campaign.area, path);
  }

  @Override
  public int getDayCount() {
    int scheduleDays = AreaScreenshotter.countScheduleDays(campaign);
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(campaign.schedule.startDate);
    // Calendar.DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 gives 0 to 6 as stored in
    // schedule.days. For example, a Wednesday start gives 3, and 3 schedule days check "3", "4"
    // and "5", wrapping after 6 back to 0.
    int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
    int count = 0;
    for (int k = 0; k < scheduleDays; k++) {
      if (campaign.schedule.days.contains(String.valueOf(day))) {
        count++;
      }
      day = (day + 1) % 7;
    }
    return count;
  }

  @Override public void createCampaign() {
    // The screenshot path is read from the preview's tag, and it is null when no area has been
    // chosen yet.
    CampaignPreviewPage.openVisitPreview(this, campaign, bizAreaPreview == null ? null : (String)bizAreaPreview.getTag());
  }

  @Override public boolean validateInputs() {
    boolean valid = super.validateInputs();

    // Each check scrolls only if everything before it passed, including the superclass checks, so
    // the view lands on the first invalid field.
    if (!campaign.area.isPositionValid()) {
      selectAreaErrorTextView.setVisibility(View.VISIBLE);
      if (valid) {
        scrollView.scrollTo(0, DisplayUtils.getOffsetTop(scrollView, selectAreaTextView));
      }
      valid = false;
    }

    if (!bidInputWidget.validate()) {
      if (valid) {
        scrollView.scrollTo(0, DisplayUtils.getOffsetTop(scrollView, bidInputWidget));
      }
      valid = false;
    }

    if (!budgetInputWidget.validate()) {
      if (valid) {
        scrollView.scrollTo(0, DisplayUtils.getOffsetTop(scrollView, budgetInputWidget));
      }
      valid = false;
    }
    return valid;
  }

  public Campaign notifyScheduleChanged() {
    // Builds a fresh campaign of type "v" with the days from Stream.range(0, 6) as strings. Its
    // start and end are both today in the default time zone.
    Campaign campaign = new Campaign();
    campaign.type = "v";
    campaign.schedule.days = Stream.range(0, 6).map(String::valueOf).collect(Collectors.toList());
    campaign.schedule.startDate = campaign.schedule.endDate =
        CampaignDateTimeFormat.today(TimeZone.getDefault()).getTimeInMillis();
    return campaign;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A campaign handed in before (edit, duplicate) is kept.
    if (campaign == null) setCampaign(notifyScheduleChanged());
  }

  @Override
  public void deliverResult(int requestCode, int resultCode, Bundle data) {
    super.deliverResult(requestCode, resultCode, data);
    // Reads the same "place", "area" and "path" keys that BizAreaSelectionPage puts in its result.
    if (requestCode == BizAreaSelectionPage.REQUEST_CODE_AREA) {
      if (resultCode == Activity.RESULT_OK) {
        campaign.place = Parcels.unwrap(data.getParcelable("place"));
        campaign.area  = Parcels.unwrap(data.getParcelable("area"));
        setPlace(campaign.place, true);
        showBizAreaPreview(data.getString("path"));
      }
    }
  }

  @Override public void onInvalidateToolbar(AppToolbar actionBar) {
    super.onInvalidateToolbar(actionBar);
    actionBar.setTitle(R.string.visit_campaign);
  }

  @Override
  protected void onScheduleRangeChanged(long startDate, long endDate) {
    int scheduleDays = AreaScreenshotter.daysBetween(startDate, endDate);
    Logger.debug(TAG, "onScheduleChanged { enabled: " + dayPicker.isEnabled() + ", scheduleDays: " + scheduleDays + ", budgetAmount: " + budgetInputWidget.getAmount()  + " }");
    // The budget description is refreshed only once an amount above zero has been entered.
    // scheduleDays is used only in the log.
    if (budgetInputWidget.getAmount() > 0.0) {
      updateBudgetDescription();
    }
  }

  @Override protected void setPlace(Place place, boolean initialSchedule) {
    super.setPlace(place, initialSchedule);
    // An initial schedule resets the campaign to a single day starting today in the page's time
    // zone. The end date text is refreshed and enabled in both cases.
    if (initialSchedule) {
      campaign.schedule.startDate = CampaignDateTimeFormat.today(timeZone).getTimeInMillis();
      startDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.startDate));
      Logger.debug(TAG, "start_date (initial): " + campaign.schedule.startDate + ", " + CampaignDateTimeFormat.formatDateTime(campaign.schedule.startDate));
      campaign.schedule.endDate = campaign.schedule.startDate;
    }
    endDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.endDate));
    DisplayUtils.setEnabled(endDateTextView, true);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.visit_campaign_page;
  }
}
