/*
 * Shows a campaign's insight dashboard: onCreate unwraps the Campaign from the fragment arguments,
 * then onFragmentCreated shows either the insight scroll view or the empty view depending on the
 * campaign type. For the shown type, updateProgress fills the schedule period, the percentage bar
 * and a time-left message, and the spend texts are formatted in the budget currency. onLoadData
 * either requests insight series from ShowroomApi for the part of the schedule that has already
 * passed, or, when none has passed yet, fills all five insight items with four zero points. The
 * campaign field must be set in onCreate before any other callback runs, since every later method
 * reads it without a null check.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.insight.InsightStruct;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.color.ColorProgressbar;
import com.talrato.placey.widget.haptic.BaseHapticPage;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.widget.insights.InsightItem;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.ShowroomApi;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.parceler.Parcels;

public class CampaignInsightPage extends BaseHapticPage {

    @BindView(R.id.campaign_insight_view)
    ScrollView campaignInsightView;

    @BindView(R.id.period_text)
    TextView periodText;
    @BindView(R.id.color_progress)
    ColorProgressbar colorProgress;
    @BindView(R.id.campaign_completed_text)
    TextView campaignCompletedText;
    @BindView(R.id.cpv_content)
    AutofitTextView cpvContentText;
    @BindView(R.id.spend_content)
    AutofitTextView spendContentText;
    @BindView(R.id.store_visits_insight_item)
    InsightItem storeVisitsInsightItem;
    @BindView(R.id.geoinfo_views_insight_item)
    InsightItem geoinfoViewsInsightItem;
    @BindView(R.id.geoInfo_followers_insight_item)
    InsightItem geoInfoFollowersInsightItem;
    @BindView(R.id.call_to_actions_phone_insight_item)
    InsightItem callToActionsPhoneInsightItem;
    @BindView(R.id.call_to_actions_website_insight_item)
    InsightItem callToActionsWebsiteInsightItem;
    @BindView(R.id.campaign_empty_view)
    TextView campaignEmptyView;

    /**
     * Formats the from and to dates sent to getInsights; the period shown on screen uses
     * CampaignDateTimeFormat.DATE_FORMAT instead.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Set once in onCreate from the "data" argument; every method below reads it and its schedule
     * directly, so that argument must be present.
     */
    private Campaign campaign;

    /**
     * Derives a percentage y of the schedule that has passed, clamped to 0..100, drives the bar
     * with it, and then picks one of five messages: completed, one minute, minutes, hours or days
     * left.
     */
    private void updateProgress() {
        Date start = new Date(campaign.schedule.getActStartTimeStamp());
        Date end = new Date(campaign.schedule.getActEndTimeStamp());
        Date today = new Date(CampaignDateTimeFormat.getCurrentTime(campaign.getTimeZone()));

        periodText.setText(CampaignDateTimeFormat.DATE_FORMAT.format(start) + " - " + CampaignDateTimeFormat.DATE_FORMAT.format(end));
        int y = 0;
        // status 0: no progress; status 3 or an empty schedule: fully done
        if (campaign.status == 0) {
            y = 0;
        } else if (campaign.status == 3 || end.getTime() - start.getTime() == 0) {
            y = 100;
        } else {
            // Example: a 10-day schedule with today 2.5 days after start gives 25; a today before
            // start gives a negative value, which is clamped to 0, and a today past end is clamped
            // to 100.
            y = Math.max(0, Math.min((int) ((long) (today.getTime() - start.getTime()) * 100 / (long) (end.getTime() - start.getTime())), 100));
        }

        colorProgress.setProgress(y);
        if (y == 100) {
            campaignCompletedText.setText(Html.fromHtml(getString(R.string.campaign_completed, "<b><font color=\"#6A9EFF\">" + y + "%</font></b>")));
        } else {
            // Remaining minutes are total schedule minutes minus elapsed minutes, with today
            // clamped into start..end and each part truncated on its own; a 3-day schedule one day
            // in gives 4320 - 1440 = 2880.
            int left = (int) ((campaign.schedule.getActEndTimeStamp() - campaign.schedule.getActStartTimeStamp()) / 1000f / 60f) - (int) ((Math.max(Math.min(today.getTime(), campaign.schedule.getActEndTimeStamp()), campaign.schedule.getActStartTimeStamp()) - campaign.schedule.getActStartTimeStamp()) / 1000f / 60f);
            // Less than one whole minute left, including a clock already past the end, uses the
            // one-minute message.
            if (left <= 0) {
                campaignCompletedText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(getString(R.string.campaign_completed_1_minute_left, y + "%"), "<b><font color=\"#6A9EFF\">", "</font></b>")));
            } else {
                // Truncates to whole hours, so 59 minutes gives 0 and falls through to the minute
                // message.
                int leftHour = (int) (left / 60f);
                if (leftHour <= 0) {
                    campaignCompletedText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(getString(R.string.campaign_completed_n_minute_left, y + "%", String.valueOf(left)), "<b><font color=\"#6A9EFF\">", "</font></b>")));
                } else {
                    // Adding 1 rounds any partial day up: 2880 minutes is 48 hours, giving 2 + 1 =
                    // 3 days, while 1 to 23 hours gives 1 and stays on the hour message.
                    int leftDay = (int) (leftHour / 24f) + 1;
                    if (leftDay <= 1) {
                        campaignCompletedText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(getString(R.string.campaign_completed_n_hour_left, y + "%", String.valueOf(leftHour)), "<b><font color=\"#6A9EFF\">", "</font></b>")));
                    } else {
                        campaignCompletedText.setText(Html.fromHtml(TextDecorator.tagAllPlaceholders(getString(R.string.campaign_completed_n_day_left, y + "%", String.valueOf(leftDay)), "<b><font color=\"#6A9EFF\">", "</font></b>")));
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.campaign_insight_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parcels.unwrap turns the parcelable built with Parceler back into the Campaign model.
        campaign = Parcels.unwrap(getArguments().getParcelable("data"));
    }

    @Override
    public void setActionBar(HapticActionBar actionBar) {
        super.setActionBar(actionBar);
    }

    @Override
    public void onFragmentCreated(View view, Bundle savedInstanceState) {
        super.onFragmentCreated(view, savedInstanceState);

        Logger.log("[CampaignInsightPage] mCampaign-> " + campaign);
        // Only campaigns of type "v" get insights; any other type only sees the empty view.
        if ("v".equals(campaign.type)) {
            campaignInsightView.setVisibility(View.VISIBLE);
            campaignEmptyView.setVisibility(View.GONE);

            // Runs here rather than in onCreate because it writes to the bound views.
            updateProgress();
            cpvContentText.setText(CurrencyFormatter.format(campaign.budget.currency, campaign.spend.average));
            spendContentText.setText(CurrencyFormatter.format(campaign.budget.currency, campaign.spend.total));
        } else {
            campaignInsightView.setVisibility(View.GONE);
            campaignEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadData() {
        super.onLoadData();

        Logger.log("mCampaign.schedule: " + campaign.schedule);
        Date today = new Date(CampaignDateTimeFormat.getCurrentTime(campaign.getTimeZone()));
        Date start = new Date(campaign.schedule.getActStartTimeStamp());
        // The end is clamped to the current time in the campaign's time zone, so the request never
        // covers days that have not happened yet.
        Date end = new Date(Math.min(campaign.schedule.getActEndTimeStamp(), today.getTime()));
        // A campaign that has not started, or whose schedule is empty, skips the request and gets
        // zero series below.
        if (end.getTime() > start.getTime()) {
            // a range of at most one day is requested with 1, longer ranges with 24
            int timeselect = ((end.getTime() - start.getTime()) / 86400000F) <= 1 ? 1 : 24;
            // Sends both dates as year/month/day strings along with the schedule's time zone, the
            // granularity chosen above, the constant 2 and the campaign id.
            ShowroomApi.getInsights(dateFormat.format(start), dateFormat.format(end), campaign.schedule.timeZone, timeselect, 2, campaign.id)
                    .then(new ApiCallback<InsightStruct>() {
                        @Override
                        public void onCompleted(InsightStruct dailyFeedInsights) {
                            setLoadCompleted(true);
                            // The view updates are posted with runOnMainThread because they touch
                            // widgets, while setLoadCompleted above runs directly in the callback.
                            runOnMainThread(() -> {
                                // store visits
                                List<Integer> yData = dailyFeedInsights.s.count;
                                // Each item gets the raw series for its chart, and its label shows
                                // the series sum from formatTotal in bold with a plus sign.
                                storeVisitsInsightItem.setYDataList(yData);
                                storeVisitsInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(yData) + "</b> " + getString(R.string.insight_popin)));
                                // geo info views
                                yData = dailyFeedInsights.gv.count;
                                geoinfoViewsInsightItem.setYDataList(yData);
                                geoinfoViewsInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(yData) + "</b> " + getString(R.string.insights_geoinfo_views)));
                                // geo info followers
                                yData = dailyFeedInsights.gf.count;
                                geoInfoFollowersInsightItem.setYDataList(yData);
                                geoInfoFollowersInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(yData) + "</b> " + getString(R.string.insights_geoinfo_followers)));
                                // phone call-to-action clicks
                                yData = dailyFeedInsights.ph.count;
                                callToActionsPhoneInsightItem.setYDataList(yData);
                                callToActionsPhoneInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(yData) + "</b> " + getString(R.string.insights_profile_phone_number_clicks)));
                                // website call-to-action clicks
                                yData = dailyFeedInsights.w.count;
                                callToActionsWebsiteInsightItem.setYDataList(yData);
                                callToActionsWebsiteInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(yData) + "</b> " + getString(R.string.insights_profile_website_clicks)));
                            });
                        }
                    });
        } else {
            // Four zero points give each chart a flat series and a "+0" total; a new list is built
            // for each of the five items instead of sharing one.
            ArrayList<Integer> insight = Lists.newArrayList(0, 0, 0, 0);
            // store visits
            storeVisitsInsightItem.setYDataList(insight);
            storeVisitsInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(insight) + "</b> " + getString(R.string.insights_store_visits)));
            // geo info views
            insight = Lists.newArrayList(0, 0, 0, 0);
            geoinfoViewsInsightItem.setYDataList(insight);
            geoinfoViewsInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(insight) + "</b> " + getString(R.string.insights_geoinfo_views)));
            // geo info followers
            insight = Lists.newArrayList(0, 0, 0, 0);
            geoInfoFollowersInsightItem.setYDataList(insight);
            geoInfoFollowersInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(insight) + "</b> " + getString(R.string.insights_geoinfo_followers)));
            // phone call-to-action clicks
            insight = Lists.newArrayList(0, 0, 0, 0);
            callToActionsPhoneInsightItem.setYDataList(insight);
            callToActionsPhoneInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(insight) + "</b> " + getString(R.string.insights_profile_phone_number_clicks)));
            // website call-to-action clicks
            insight = Lists.newArrayList(0, 0, 0, 0);
            callToActionsWebsiteInsightItem.setYDataList(insight);
            callToActionsWebsiteInsightItem.setText(Html.fromHtml("<b>+" + formatTotal(insight) + "</b> " + getString(R.string.insights_profile_website_clicks)));
        }
    }

    /**
     * Sums the series as int and groups thousands with separators from the default locale, so
     * [1200, 34000] gives "35,200" and an empty list gives "0"; a null element would throw when it
     * is unboxed.
     */
    private String formatTotal(List<Integer> yData) {
        int total = 0;
        for (int i = 0; i < yData.size(); i++) {
            total += yData.get(i);
        }
        return new DecimalFormat("###,###,###,###").format(total);
    }

}
