/*
 * Connects the views of an already inflated insights layout to the matching fields of an
 * InsightsPage, and later disconnects them. The constructor looks up each view by resource id
 * under source and assigns it, cast to the declared type, straight onto the page's fields. unbind
 * nulls those same fields and drops the page reference, so the page stops holding views after its
 * layout is gone. Create the binding once, after the layout exists, and call unbind at most once,
 * because a second call throws IllegalStateException.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.insights.InsightItem;

/**
 * The page's fields must not be private, because they are assigned here directly rather than
 * through setters.
 */
public class InsightsPage_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value marks bindings that are already
   * cleared.
   */
  private InsightsPage target;

  /**
   * Butterknife's findRequiredView calls throw IllegalStateException, naming the quoted field, if
   * an id is missing from source, so a layout without any one of these ids fails here instead of
   * leaving a field null.
   */
  public InsightsPage_ViewBinding(InsightsPage target, View source) {
    this.target = target;

    target.periodLayout = Utils.findRequiredViewAsType(source, R.id.period_layout, "field 'periodLayout'", RelativeLayout.class);
    // This lookup is untyped, so profileInsightLayout is only ever used as a plain View with no
    // cast.
    target.profileInsightLayout = Utils.findRequiredView(source, R.id.profile_insight_layout, "field 'profileInsightLayout'");
    target.periodText = Utils.findRequiredViewAsType(source, R.id.period_text, "field 'periodText'", TextView.class);
    target.timezoneLayout = Utils.findRequiredViewAsType(source, R.id.timezone_layout, "field 'timezoneLayout'", LinearLayout.class);
    target.timezoneText = Utils.findRequiredViewAsType(source, R.id.timezone_text, "field 'timezoneText'", TextView.class);
    // Each metric has its own InsightItem id, and the geoInfo and geo ids are kept separate from
    // the profile ones. A wrong or duplicated id would show one metric in another's slot.
    target.followersInsightItem = Utils.findRequiredViewAsType(source, R.id.followers_insight_item, "field 'followersInsightItem'", InsightItem.class);
    target.viewsInsightItem = Utils.findRequiredViewAsType(source, R.id.views_insight_item, "field 'viewsInsightItem'", InsightItem.class);
    target.reachsInsightItem = Utils.findRequiredViewAsType(source, R.id.reachs_insight_item, "field 'reachsInsightItem'", InsightItem.class);
    target.callToActionPhoneInsightItem = Utils.findRequiredViewAsType(source, R.id.call_to_action_phone_insight_item, "field 'callToActionPhoneInsightItem'", InsightItem.class);
    target.callToActionEmailInsightItem = Utils.findRequiredViewAsType(source, R.id.call_to_action_email_insight_item, "field 'callToActionEmailInsightItem'", InsightItem.class);
    target.callToActionWebsiteInsightItem = Utils.findRequiredViewAsType(source, R.id.call_to_action_website_insight_item, "field 'callToActionWebsiteInsightItem'", InsightItem.class);
    target.postEngagementsInsightItem = Utils.findRequiredViewAsType(source, R.id.post_engagements_insight_item, "field 'postEngagementsInsightItem'", InsightItem.class);
    target.storeVisitsInsightItem = Utils.findRequiredViewAsType(source, R.id.store_visits_insight_item, "field 'storeVisitsInsightItem'", InsightItem.class);
    target.geoInfoViewsInsightItem = Utils.findRequiredViewAsType(source, R.id.geoInfo_views_insight_item, "field 'geoInfoViewsInsightItem'", InsightItem.class);
    target.geoInfoReachsInsightItem = Utils.findRequiredViewAsType(source, R.id.geoInfo_reachs_insight_item, "field 'geoInfoReachsInsightItem'", InsightItem.class);
    target.geoInfoFollowersInsightItem = Utils.findRequiredViewAsType(source, R.id.geoInfo_followers_insight_item, "field 'geoInfoFollowersInsightItem'", InsightItem.class);
    target.profileClickInsightItem = Utils.findRequiredViewAsType(source, R.id.profile_click_insight_item, "field 'profileClickInsightItem'", InsightItem.class);
    target.framysInsightItem = Utils.findRequiredViewAsType(source, R.id.framys_insight_item, "field 'framysInsightItem'", InsightItem.class);
    target.geoCallToActionPhoneInsightItem = Utils.findRequiredViewAsType(source, R.id.geo_call_to_action_phone_insight_item, "field 'geoCallToActionPhoneInsightItem'", InsightItem.class);
    target.geoCallToActionWebsiteInsightItem = Utils.findRequiredViewAsType(source, R.id.geo_call_to_action_website_insight_item, "field 'geoCallToActionWebsiteInsightItem'", InsightItem.class);
    target.geoPostEngagementsInsightItem = Utils.findRequiredViewAsType(source, R.id.geo_post_engagements_insight_item, "field 'geoPostEngagementsInsightItem'", InsightItem.class);
    target.claimedPlaceLayout = Utils.findRequiredViewAsType(source, R.id.claimed_place_layout, "field 'claimedPlaceLayout'", RelativeLayout.class);
    // The claimed place list is bound as a RecyclerView, so the layout element with this id must
    // be one or a subclass.
    target.claimedPlaceListview = Utils.findRequiredViewAsType(source, R.id.claimed_place_listview, "field 'claimedPlaceListview'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    // Copying into a local first lets the field be cleared before the page's fields are nulled,
    // while the page is still reachable.
    InsightsPage target = this.target;
    // Guards against a second unbind, which would otherwise try to null fields on a page that was
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field bound in the constructor is nulled here. A field added there without a matching
    // line here would keep its view after unbind.
    target.periodLayout = null;
    target.profileInsightLayout = null;
    target.periodText = null;
    target.timezoneLayout = null;
    target.timezoneText = null;
    target.followersInsightItem = null;
    target.viewsInsightItem = null;
    target.reachsInsightItem = null;
    target.callToActionPhoneInsightItem = null;
    target.callToActionEmailInsightItem = null;
    target.callToActionWebsiteInsightItem = null;
    target.postEngagementsInsightItem = null;
    target.storeVisitsInsightItem = null;
    target.geoInfoViewsInsightItem = null;
    target.geoInfoReachsInsightItem = null;
    target.geoInfoFollowersInsightItem = null;
    target.profileClickInsightItem = null;
    target.framysInsightItem = null;
    target.geoCallToActionPhoneInsightItem = null;
    target.geoCallToActionWebsiteInsightItem = null;
    target.geoPostEngagementsInsightItem = null;
    target.claimedPlaceLayout = null;
    target.claimedPlaceListview = null;
  }
}
