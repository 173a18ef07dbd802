/*
 * Binds the page's swipe container and recycler view from the inflated layout when constructed,
 * and nulls both fields on unbind. Either lookup throws if the view is missing or has another
 * type. The target reference is cleared first, so unbinding twice throws IllegalStateException.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.widget.AppSwipeRefreshLayout;

public class CampaignListPage_ViewBinding implements Unbinder {
  private CampaignListPage target;

  public CampaignListPage_ViewBinding(CampaignListPage target, View source) {
    this.target = target;

    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeContainer'", AppSwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CampaignListPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeContainer = null;
    target.listView = null;
  }
}
