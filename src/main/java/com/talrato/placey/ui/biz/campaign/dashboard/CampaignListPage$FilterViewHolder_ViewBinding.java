/*
 * Binds the filter header row's single text view by its name id when constructed, and nulls it on
 * unbind. The target is cleared first, so unbinding twice throws IllegalStateException.
 */
package com.talrato.placey.ui.biz.campaign.dashboard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.talrato.placey.R;

public class CampaignListPage$FilterViewHolder_ViewBinding implements Unbinder {
  private CampaignListPage.FilterViewHolder target;

  public CampaignListPage$FilterViewHolder_ViewBinding(CampaignListPage.FilterViewHolder target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  public void unbind() {
    CampaignListPage.FilterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
  }
}
