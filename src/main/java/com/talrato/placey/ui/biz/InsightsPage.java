/*
 * Shows activity metrics as charts with summed totals, either for the user's own profile or for a
 * chosen claimed place, over a date range in a chosen time zone. initContent sets the starting
 * state (the last seven days and the saved time zone) and makes the first request. After that,
 * date-picker results, time-zone overlay picks and place picks each update the shared fields
 * startDate, endDate, timeZone, placeType and selectedPlace, then call loadInsights again.
 * loadInsights formats the request, ignores any response that a newer request has replaced, and
 * fills whichever of the two item sets matches the place type. The toolbar header slides the
 * claimed-place list in and out, and the options menu opens a Q&A page for the current type.
 */
package com.talrato.placey.ui.biz;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.UserClaimedPlace;
import com.talrato.placey.model.insight.InsightStruct;
import com.talrato.placey.ui.biz.adapter.ClaimedPlaceAdapter;
import com.talrato.placey.ui.biz.timezone.TimeZoneItem;
import com.talrato.placey.ui.biz.timezone.TimeZoneRepository;
import com.talrato.placey.ui.biz.view.TimeZoneFilter;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.widget.AppLinearLayoutManager;
import com.talrato.placey.widget.insights.InsightItem;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.ShowroomApi;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InsightsPage extends LayerFragment {
  @BindView(R.id.profile_insight_layout) View profileInsightLayout;
  @BindView(R.id.period_text) TextView periodText;
  @BindView(R.id.period_layout) RelativeLayout periodLayout;
  @BindView(R.id.timezone_text) TextView timezoneText;
  @BindView(R.id.timezone_layout) LinearLayout timezoneLayout;
  @BindView(R.id.claimed_place_listview) RecyclerView claimedPlaceListview;
  @BindView(R.id.followers_insight_item) InsightItem followersInsightItem;
  @BindView(R.id.views_insight_item) InsightItem viewsInsightItem;
  @BindView(R.id.reachs_insight_item) InsightItem reachsInsightItem;
  @BindView(R.id.call_to_action_phone_insight_item) InsightItem callToActionPhoneInsightItem;
  @BindView(R.id.call_to_action_email_insight_item) InsightItem callToActionEmailInsightItem;
  @BindView(R.id.call_to_action_website_insight_item) InsightItem callToActionWebsiteInsightItem;
  @BindView(R.id.post_engagements_insight_item) InsightItem postEngagementsInsightItem;
  @BindView(R.id.claimed_place_layout) RelativeLayout claimedPlaceLayout;
  @BindView(R.id.store_visits_insight_item) InsightItem storeVisitsInsightItem;
  @BindView(R.id.geoInfo_views_insight_item) InsightItem geoInfoViewsInsightItem;
  @BindView(R.id.geoInfo_reachs_insight_item) InsightItem geoInfoReachsInsightItem;
  @BindView(R.id.geoInfo_followers_insight_item) InsightItem geoInfoFollowersInsightItem;
  @BindView(R.id.profile_click_insight_item) InsightItem profileClickInsightItem;
  @BindView(R.id.framys_insight_item) InsightItem framysInsightItem;
  @BindView(R.id.geo_call_to_action_phone_insight_item) InsightItem geoCallToActionPhoneInsightItem;
  @BindView(R.id.geo_call_to_action_website_insight_item) InsightItem geoCallToActionWebsiteInsightItem;
  @BindView(R.id.geo_post_engagements_insight_item) InsightItem geoPostEngagementsInsightItem;

  /**
   * Tags this fragment's menu items so onOptionsItemSelected can tell them apart from items added
   * by other fragments sharing the same menu.
   */
  private final int menuGroupId = this.hashCode();
  private boolean initialLoad = true;
  private TimeZone timeZone;
  private TimeZoneFilter timeZoneFilter;
  private List<TimeZoneItem> timeZoneItems;
  /**
   * The same list instance is handed to ClaimedPlaceAdapter in initContent, and selectPlace
   * changes the selection flags on its entries.
   */
  private List<UserClaimedPlace> claimedPlaces = Lists.newArrayList();
  private UserClaimedPlace selectedPlace;
  private ClaimedPlaceAdapter claimedPlaceAdapter;
  // 0: the user's own profile, 1: a claimed place
  private int placeType = 0;
  private Date startDate;
  private Date endDate;
  // Increased on each insights request; only the response to the latest request is shown.
  private int insightsRequestId = 0;

  @Override
  public int getLayoutResId() {
    return R.layout.insights_page;
  }

  private void loadInsights() {
    // Both bounds are formatted as calendar days with an English locale, so the query string
    // always uses ASCII digits whatever the device locale is.
    String beginDateString = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(startDate);
    String endDateString = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(endDate);
    // A null pid means no claimed place is selected, which matches placeType 0 (the user's own
    // profile).
    String pid = (selectedPlace == null || selectedPlace.getClaimedPlace() == null) ? null : selectedPlace.getClaimedPlace().place.id;
    // Ranges that begin and end on the same formatted day send 1, and any longer range sends 24.
    // For example, the default seven-day range from initContent gives two different strings and so
    // sends 24.
    int interval = TextUtils.equals(beginDateString, endDateString)? 1 : 24;
    // Each call claims a new id. If the period, time zone or place changes before a reply arrives,
    // the older reply fails the check in onCompleted and is dropped.
    final int requestId = ++insightsRequestId;
    // Captures the type at request time, so the set of items shown matches the query even if
    // selectPlace or onInvalidateToolbar changes placeType before the reply arrives.
    final int requestPlaceType = placeType;

    // timeZone must already be set when this runs. initContent assigns it before its first call to
    // loadInsights.
    ShowroomApi.getInsights(beginDateString, endDateString, timeZone.getID(), interval, placeType, pid)
        .then(new ApiCallback<InsightStruct>() {
          @Override
          public void onCompleted(final InsightStruct insightStruct) {
            // View updates are posted to the main thread because the callback may run elsewhere.
            // The staleness check runs there too, so it reads insightsRequestId on the same thread
            // that increments it.
            runOnMainThread(() -> {
              if (requestId != insightsRequestId) return;
              showInsights(insightStruct);
            });

          }

          private void showInsights(InsightStruct insightStruct) {
            try {
              // The two branches switch between two separate item sets. Exactly one set is visible
              // after a successful bind, so switching places never leaves items from the other
              // type on screen.
              boolean isProfileInsight = (requestPlaceType == 0);
              if (isProfileInsight) {
                //Profile insight items visibility
                storeVisitsInsightItem.setVisibility(View.GONE);
                geoInfoViewsInsightItem.setVisibility(View.GONE);
                geoInfoReachsInsightItem.setVisibility(View.GONE);
                geoInfoFollowersInsightItem.setVisibility(View.GONE);
                profileClickInsightItem.setVisibility(View.GONE);
                framysInsightItem.setVisibility(View.GONE);
                geoCallToActionPhoneInsightItem.setVisibility(View.GONE);
                geoCallToActionWebsiteInsightItem.setVisibility(View.GONE);
                geoPostEngagementsInsightItem.setVisibility(View.GONE);

                followersInsightItem.setVisibility(View.VISIBLE);
                viewsInsightItem.setVisibility(View.VISIBLE);
                reachsInsightItem.setVisibility(View.VISIBLE);
                callToActionPhoneInsightItem.setVisibility(View.VISIBLE);
                callToActionEmailInsightItem.setVisibility(View.VISIBLE);
                callToActionWebsiteInsightItem.setVisibility(View.VISIBLE);
                postEngagementsInsightItem.setVisibility(View.VISIBLE);

                // profile insight data
                // followers
                List<Integer> followerList = insightStruct.fo.count;
                followersInsightItem.setYDataList(followerList);
                followersInsightItem.setText(Html.fromHtml("<b>+" + formatCount(followerList) + "</b> " + getString(R.string.insights_profile_followers)));
                // views
                List<Integer> viewList = insightStruct.v.count;
                viewsInsightItem.setYDataList(viewList);
                viewsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(viewList) + "</b> " + getString(R.string.insights_profile_views)));
                // reachs
                List<Integer> reachList = insightStruct.r.count;
                reachsInsightItem.setYDataList(reachList);
                reachsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(reachList) + "</b> " + getString(R.string.insights_profile_reachs)));
                // phone number clicks
                List<Integer> phoneNumberClickList = insightStruct.ph.count;
                callToActionPhoneInsightItem.setYDataList(phoneNumberClickList);
                callToActionPhoneInsightItem.setText(Html.fromHtml("<b>+" + formatCount(phoneNumberClickList) + "</b> " + getString(R.string.insights_profile_phone_number_clicks)));
                // email clicks
                List<Integer> emailClickList = insightStruct.e.count;
                callToActionEmailInsightItem.setYDataList(emailClickList);
                callToActionEmailInsightItem.setText(Html.fromHtml("<b>+" + formatCount(emailClickList) + "</b> " + getString(R.string.insights_profile_email_clicks)));
                // website clicks
                List<Integer> websiteClickList = insightStruct.w.count;
                callToActionWebsiteInsightItem.setYDataList(websiteClickList);
                callToActionWebsiteInsightItem.setText(Html.fromHtml("<b>+" + formatCount(websiteClickList) + "</b> " + getString(R.string.insights_profile_website_clicks)));
                // post engagement
                List<Integer> postEngagementList = insightStruct.pe.count;
                postEngagementsInsightItem.setYDataList(postEngagementList);
                postEngagementsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(postEngagementList) + "</b> " + getString(R.string.insights_post_engagements)));
              } else {
                //Geo info insight items visibility
                followersInsightItem.setVisibility(View.GONE);
                viewsInsightItem.setVisibility(View.GONE);
                reachsInsightItem.setVisibility(View.GONE);
                callToActionPhoneInsightItem.setVisibility(View.GONE);
                callToActionEmailInsightItem.setVisibility(View.GONE);
                callToActionWebsiteInsightItem.setVisibility(View.GONE);
                postEngagementsInsightItem.setVisibility(View.GONE);

                storeVisitsInsightItem.setVisibility(View.VISIBLE);
                geoInfoViewsInsightItem.setVisibility(View.VISIBLE);
                geoInfoReachsInsightItem.setVisibility(View.VISIBLE);
                geoInfoFollowersInsightItem.setVisibility(View.VISIBLE);
                profileClickInsightItem.setVisibility(View.VISIBLE);
                framysInsightItem.setVisibility(View.VISIBLE);
                geoCallToActionPhoneInsightItem.setVisibility(View.VISIBLE);
                geoCallToActionWebsiteInsightItem.setVisibility(View.VISIBLE);
                geoPostEngagementsInsightItem.setVisibility(View.VISIBLE);


                // store visits
                List<Integer> storeVisitList = insightStruct.s.count;
                storeVisitsInsightItem.setYDataList(storeVisitList);
                storeVisitsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(storeVisitList) + "</b> " + getString(R.string.insights_store_visits)));
                // views
                List<Integer> geoViewList = insightStruct.gv.count;
                geoInfoViewsInsightItem.setYDataList(geoViewList);
                geoInfoViewsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(geoViewList) + "</b> " + getString(R.string.insights_geoinfo_views)));
                // reachs
                List<Integer> geoReachList = insightStruct.gr.count;
                geoInfoReachsInsightItem.setYDataList(geoReachList);
                geoInfoReachsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(geoReachList) + "</b> " + getString(R.string.insights_geoinfo_reachs)));
                // followers
                List<Integer> geoFollowersList = insightStruct.gf.count;
                geoInfoFollowersInsightItem.setYDataList(geoFollowersList);
                geoInfoFollowersInsightItem.setText(Html.fromHtml("<b>+" + formatCount(geoFollowersList) + "</b> " + getString(R.string.insights_geoinfo_followers)));
                // click-throughs
                List<Integer> profileClickList = insightStruct.p.count;
                profileClickInsightItem.setYDataList(profileClickList);
                profileClickInsightItem.setText(Html.fromHtml("<b>+" + formatCount(profileClickList) + "</b> " + getString(R.string.insights_geoinfo_click_through)));
                // framys
                List<Integer> talratoList = insightStruct.f.count;
                framysInsightItem.setYDataList(talratoList);
                framysInsightItem.setText(Html.fromHtml("<b>+" + formatCount(talratoList) + "</b> " + getString(R.string.new_videos)));
                // phone number clicks
                List<Integer> phoneNumberClickList = insightStruct.ph.count;
                geoCallToActionPhoneInsightItem.setYDataList(phoneNumberClickList);
                geoCallToActionPhoneInsightItem.setText(Html.fromHtml("<b>+" + formatCount(phoneNumberClickList) + "</b> " + getString(R.string.insights_profile_phone_number_clicks)));
                // website clicks
                List<Integer> websiteClickList = insightStruct.w.count;
                geoCallToActionWebsiteInsightItem.setYDataList(websiteClickList);
                geoCallToActionWebsiteInsightItem.setText(Html.fromHtml("<b>+" + formatCount(websiteClickList) + "</b> " + getString(R.string.insights_profile_website_clicks)));
                // post engagement
                List<Integer> postEngagementList = insightStruct.pe.count;
                geoPostEngagementsInsightItem.setYDataList(postEngagementList);
                geoPostEngagementsInsightItem.setText(Html.fromHtml("<b>+" + formatCount(postEngagementList) + "</b> " + getString(R.string.insights_post_engagements)));
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
  }

  private void initContent() {
    UserConfig.getUser();
    // The adapter must exist before setListeners runs, because setListeners registers the
    // place-selection listener on it.
    claimedPlaceAdapter = new ClaimedPlaceAdapter(this, claimedPlaces);
    claimedPlaceListview.setLayoutManager(new AppLinearLayoutManager(getContext()));
    claimedPlaceListview.setItemAnimator(new DefaultItemAnimator());
    claimedPlaceListview.setAdapter(claimedPlaceAdapter);

    // The time-zone list is loaded into a mutable copy of the repository's result.
    timeZoneItems = Lists.newArrayList(TimeZoneRepository.loadTimeZones(getContext()));

    // This reads the time zone saved by onTimeZoneSelected, so a choice made earlier carries over
    // to the next time the page opens.
    timeZone = UserPrefs.getInstance(getContext()).getTimeZone();
    for (TimeZoneItem item : timeZoneItems) {
      // IDs are compared case-insensitively. If no entry matches, timezoneText keeps the text it
      // had from the layout.
      if (item.id.equalsIgnoreCase(timeZone.getID())) {
        timezoneText.setText(item.displayLabel());
        break;
      }
    }
    periodText.setText(R.string.insights_last_7_days);
    endDate = new Date();
    // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This is one week and still fits in an int, so the
    // default range starts exactly seven days before now.
    startDate = new Date(endDate.getTime() - 7 * 24 * 60 * 60 * 1000);
    loadInsights();
  }

  @Override
  public void onFragmentCreated(View view, Bundle savedInstanceState) {
    super.onFragmentCreated(view, savedInstanceState);
    setScreenName("Insights_Main");
    // The order matters: initContent creates claimedPlaceAdapter, and setListeners then
    // dereferences it.
    initContent();
    setListeners();
  }

  @Override
  public void deliverResult(int resultCode, int whichButton, Bundle args) {
    super.deliverResult(resultCode, whichButton, args);
    // This handles the date-picker result opened by openDatePicker. The label falls back to the
    // seven-day string when absent. A missing date key reads as 0, which is the epoch.
    if (whichButton == Activity.RESULT_OK) {
      String period = args.getString("BUNDLE_KEY_PERIOD", getString(R.string.insights_last_7_days));
      periodText.setText(period);
      endDate = new Date(args.getLong("BUNDLE_KEY_END_DATE"));
      startDate = new Date(args.getLong("BUNDLE_KEY_START_DATE"));
      loadInsights();
    }
  }

  private void showTimeZoneFilter(View v) {
    // Toolbar actions stay disabled while the overlay is up. Both onTimeZoneSelected and
    // dismissTimeZoneFilter turn them back on when they remove it.
    getToolbar().setActionsEnabled(false);
    timeZoneFilter = new TimeZoneFilter(getContext());
    timeZoneFilter.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    // Picking an item goes to onTimeZoneSelected, while a click on the overlay's own background
    // goes to dismissTimeZoneFilter.
    timeZoneFilter.setOnItemSelectListener((filter, pos, selectedItem) -> onTimeZoneSelected(filter, pos, selectedItem));
    // The top padding starts the list 16 dp above the tapped row's top edge, so it opens near
    // where the user tapped.
    timeZoneFilter.setPadding(0, v.getTop() - DisplayUtils.dpToPx(16.0F), 0, 0);
    timeZoneFilter.setOnClickListener(v_ -> dismissTimeZoneFilter(v_));
    // Preselects the current zone so the list shows the active choice.
    timeZoneFilter.setSelectedTimeZoneId(timeZone.getID());
    // The overlay is added to the page's root view and fills it. It is removed later through its
    // parent, not through a stored reference.
    getRootView().addView(timeZoneFilter);
  }

  /**
   * Returns a text of event count.
   */
  private String formatCount(List<Integer> rawData) {
    // Sums every bucket in the list. An empty list gives 0, shown as "0".
    int eventCount = 0;
    for (int i = 0; i < rawData.size(); i++) {
      eventCount += rawData.get(i);
    }
    // Groups thousands with commas. For example, a sum of 1234567 is formatted as "1,234,567".
    DecimalFormat df = new DecimalFormat("###,###,###,###");
    return df.format(eventCount);
  }

  private void setListeners() {
    periodLayout.setOnClickListener(v -> openDatePicker(v));
    timezoneLayout.setOnClickListener(v -> onTimeZoneClicked(v));
    claimedPlaceAdapter.setOnPlaceSelectedListener(place -> selectPlace(place));
  }

  private void openDatePicker(View v) {
    // The current label is passed to the picker, and the chosen range comes back through
    // deliverResult.
    InsightsDatePickerPage.show(this, periodText.getText().toString());
  }

  private void onTimeZoneClicked(View v) {
    showTimeZoneFilter(v);
  }

  private void onTimeZoneSelected(TimeZoneFilter trigger, int selectedIdx, TimeZoneItem selectedTimeZone) {
    getToolbar().setActionsEnabled(true);
    // The overlay is removed before checking the index, so it closes even when nothing was picked.
    ViewGroup container = (ViewGroup) trigger.getParent();
    if (container != null) {
      container.removeView(trigger);
    }
    // A negative index means no zone was chosen. The time zone, saved preference and data all stay
    // unchanged.
    if (selectedIdx < 0) return;

    timezoneText.setText(selectedTimeZone.displayLabel());
    timeZone = TimeZone.getTimeZone(selectedTimeZone.id);
    // Persisting the zone lets initContent restore it next time. The reload that follows uses the
    // new zone ID.
    UserPrefs.getInstance(getContext()).setTimeZone(timeZone);

    loadInsights();
  }

  private void dismissTimeZoneFilter(View trigger) {
    getToolbar().setActionsEnabled(true);
    ViewGroup container = (ViewGroup) trigger.getParent();
    if (container != null) {
      container.removeView(trigger);
    }
  }

  private void selectPlace(UserClaimedPlace place) {
    selectedPlace = place;
    // Clears every flag first so that only the tapped place ends up marked as selected.
    for (UserClaimedPlace p : claimedPlaces) {
      p.setSelected(false);
    }
    place.setSelected(true);
    getToolbar().closeDropdown();
    // An entry without a claimed place stands for the user's own profile, so it switches back to
    // type 0 and the generic title.
    if (place.getClaimedPlace() != null) {
      placeType = 1;
      getToolbar().setTitle(place.getClaimedPlace().place.name);
    } else {
      placeType = 0;
      getToolbar().setTitleRes(R.string.insights_your_profile);
    }
    loadInsights();
  }

  @Override
  public void onInvalidateToolbar(AppToolbar toolbar) {
    super.onInvalidateToolbar(toolbar);
    // The title and placeType are recomputed from selectedPlace with the same rule selectPlace
    // uses, so a rebuilt toolbar matches the current selection.
    if (selectedPlace != null && selectedPlace.getClaimedPlace() != null) {
      placeType = 1;
      getToolbar().setTitle(selectedPlace.getClaimedPlace().place.name);
    } else {
      placeType = 0;
      getToolbar().setTitleRes(R.string.insights_your_profile);
    }

    // The dropdown indicator and header listener are set up only while initialLoad is true. Later
    // invalidations stop after refreshing the title.
    if (!initialLoad) {
      return;
    }
    // Only users whose account reports isBiz get the dropdown indicator.
    boolean isBiz = UserConfig.getUser().isBiz();
    if (isBiz) {
      getToolbar().showDropdownIndicator();
    }
    getToolbar().setHeaderListener(new AppToolbar.HeaderListener() {
      @Override
      public void onClaimedPlaceOpened() {
        Analytics.trackScreen("Insights_Select");
        claimedPlaceLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        claimedPlaceLayout.startAnimation(animation);

        // After 300 ms the header becomes clickable again and the insights panel is hidden,
        // leaving the place list on top.
        postDelayed2(() -> showMainPanel(), 300);
      }

      @Override
      public void onClaimedPlaceClosed() {
        Analytics.trackScreen("Insights_Main");
        // The insights panel is shown again before the list slides out, so the area is never left
        // blank.
        profileInsightLayout.setVisibility(View.VISIBLE);
        claimedPlaceLayout.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(ApplicationLoader.getContext(), R.anim.slide_out_top);
        claimedPlaceLayout.startAnimation(animation);

        // After 300 ms the header becomes clickable again.
        postDelayed2(() -> restoreHeader(), 300);
      }

      private void showMainPanel() {
        getToolbar().setHeaderClickable(true);
        profileInsightLayout.setVisibility(View.GONE);
      }

      private void restoreHeader() {
        getToolbar().setHeaderClickable(true);
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // When nested inside a parent fragment, the menu is cleared so that only this page's item
    // remains.
    if (getParentFragment() != null) {
      menu.clear();
    }
    // Adds item 4112 in this fragment's own group. onOptionsItemSelected matches on both the group
    // and the item id.
    menu.add(menuGroupId, 4112, 0, R.string.settings)
        .setIcon(R.drawable.question_btn)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (menuGroupId != item.getGroupId()) return super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      // The dropdown is closed first, and placeType is passed so the Q&A page matches the current
      // type.
      case 4112 : getToolbar().closeDropdown(); InsightsQAPage.showInFragment(this, placeType); break;
    }
    return super.onOptionsItemSelected(item);
  }
}
