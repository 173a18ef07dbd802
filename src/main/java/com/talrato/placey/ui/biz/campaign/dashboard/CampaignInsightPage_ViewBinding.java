/*
 * Connects CampaignInsightPage's view fields to the views in its inflated layout and clears them
 * again, in the form of a ButterKnife Unbinder. The constructor looks up each id under the given
 * source view and assigns the typed view to the matching field. Utils.findRequiredViewAsType fails
 * with the quoted field name when a view is missing or has another type. unbind nulls the same
 * twelve fields and the stored target, so it can succeed only once per binding.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.color.ColorProgressbar;
import com.talrato.placey.widget.insights.InsightItem;

import me.grantland.widget.AutofitTextView;

public class CampaignInsightPage_ViewBinding implements Unbinder {
  /**
   * The page whose fields this binding fills; set to null by unbind, which is how a second unbind
   * call is detected.
   */
  private CampaignInsightPage target;

  public CampaignInsightPage_ViewBinding(CampaignInsightPage target, View source) {
    this.target = target;

    // Each lookup is required, so the layout must contain every one of these ids with the stated
    // view type or binding stops here.
    target.campaignInsightView = Utils.findRequiredViewAsType(source, R.id.campaign_insight_view, "field 'campaignInsightView'", ScrollView.class);
    target.periodText = Utils.findRequiredViewAsType(source, R.id.period_text, "field 'periodText'", TextView.class);
    target.colorProgress = Utils.findRequiredViewAsType(source, R.id.color_progress, "field 'colorProgress'", ColorProgressbar.class);
    target.campaignCompletedText = Utils.findRequiredViewAsType(source, R.id.campaign_completed_text, "field 'campaignCompletedText'", TextView.class);
    target.cpvContentText = Utils.findRequiredViewAsType(source, R.id.cpv_content, "field 'cpvContentText'", AutofitTextView.class);
    target.spendContentText = Utils.findRequiredViewAsType(source, R.id.spend_content, "field 'spendContentText'", AutofitTextView.class);
    target.storeVisitsInsightItem = Utils.findRequiredViewAsType(source, R.id.store_visits_insight_item, "field 'storeVisitsInsightItem'", InsightItem.class);
    target.geoinfoViewsInsightItem = Utils.findRequiredViewAsType(source, R.id.geoinfo_views_insight_item, "field 'geoinfoViewsInsightItem'", InsightItem.class);
    target.geoInfoFollowersInsightItem = Utils.findRequiredViewAsType(source, R.id.geoInfo_followers_insight_item, "field 'geoInfoFollowersInsightItem'", InsightItem.class);
    target.callToActionsPhoneInsightItem = Utils.findRequiredViewAsType(source, R.id.call_to_actions_phone_insight_item, "field 'callToActionsPhoneInsightItem'", InsightItem.class);
    target.callToActionsWebsiteInsightItem = Utils.findRequiredViewAsType(source, R.id.call_to_actions_website_insight_item, "field 'callToActionsWebsiteInsightItem'", InsightItem.class);
    target.campaignEmptyView = Utils.findRequiredViewAsType(source, R.id.campaign_empty_view, "field 'campaignEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    CampaignInsightPage target = this.target;
    // A second unbind call throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means the binding no longer holds the page once unbind returns.
    this.target = null;

    // After these assignments the page no longer holds its views, so none of its methods may touch
    // these fields until a new binding is made.
    target.campaignInsightView = null;
    target.periodText = null;
    target.colorProgress = null;
    target.campaignCompletedText = null;
    target.cpvContentText = null;
    target.spendContentText = null;
    target.storeVisitsInsightItem = null;
    target.geoinfoViewsInsightItem = null;
    target.geoInfoFollowersInsightItem = null;
    target.callToActionsPhoneInsightItem = null;
    target.callToActionsWebsiteInsightItem = null;
    target.campaignEmptyView = null;
  }
}
