/*
 * Binds the filter's container and name label by id, and releases both on unbind.
 */
package com.talrato.placey.ui.biz.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class CampaignDashboardFilter_ViewBinding implements Unbinder {
  private CampaignDashboardFilter target;

  public CampaignDashboardFilter_ViewBinding(CampaignDashboardFilter target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    target.nameTextView = Utils.findRequiredViewAsType(source, com.talrato.placey.R.id.textview_name, "field 'nameTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CampaignDashboardFilter target = this.target;
    // Unbinding twice throws IllegalStateException because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.nameTextView = null;
  }
}
