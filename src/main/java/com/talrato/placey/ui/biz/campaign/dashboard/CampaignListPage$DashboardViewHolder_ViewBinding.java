/*
 * Wires the eight view fields of one campaign dashboard row to the views in its layout, and clears
 * them again. The constructor looks up each id in the source view and stores it on the holder;
 * ButterKnife's required lookup throws if a view is missing or has another type. Unbind drops the
 * holder reference before nulling the fields.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

import me.grantland.widget.AutofitTextView;

public class CampaignListPage$DashboardViewHolder_ViewBinding implements Unbinder {
  private CampaignListPage.DashboardViewHolder target;

  public CampaignListPage$DashboardViewHolder_ViewBinding(CampaignListPage.DashboardViewHolder target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'name'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.textview_type, "field 'type'", TextView.class);
    target.option = Utils.findRequiredViewAsType(source, R.id.imageview_option, "field 'option'", ImageView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.textview_status, "field 'status'", TextView.class);
    target.schedule = Utils.findRequiredViewAsType(source, R.id.textview_schedule, "field 'schedule'", TextView.class);
    // The cost view is looked up as an AutofitTextView rather than a plain TextView, matching the
    // holder's field type.
    target.cost = Utils.findRequiredViewAsType(source, R.id.textview_cost, "field 'cost'", AutofitTextView.class);
    target.costType = Utils.findRequiredViewAsType(source, R.id.textview_cost_type, "field 'costType'", TextView.class);
    target.spend = Utils.findRequiredViewAsType(source, R.id.textview_spend, "field 'spend'", TextView.class);
  }

  @Override
  public void unbind() {
    CampaignListPage.DashboardViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first makes unbind one-shot: a second call reaches the null check
    // above and throws.
    this.target = null;

    target.name = null;
    target.type = null;
    target.option = null;
    target.status = null;
    target.schedule = null;
    target.cost = null;
    target.costType = null;
    target.spend = null;
  }
}
