/*
 * Binds AdsBuilderPage's seven view fields to their layout ids when it is built with the page and
 * its root view, and clears them again on unbind. findRequiredViewAsType looks up each id in the
 * source view and casts the view to the field's type. A second unbind throws
 * IllegalStateException, because the first one clears the target reference.
 */
package com.talrato.placey.ui.biz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class AdsBuilderPage_ViewBinding implements Unbinder {
  private AdsBuilderPage target;

  public AdsBuilderPage_ViewBinding(AdsBuilderPage target, View source) {
    this.target = target;

    // Each id must exist in source with a matching view type. The quoted string names the field in
    // the error raised when it doesn't.
    target.vcContainer = Utils.findRequiredViewAsType(source, R.id.container_visit_campaign, "field 'vcContainer'", ViewGroup.class);
    target.acContainer = Utils.findRequiredViewAsType(source, R.id.container_awareness_campaign, "field 'acContainer'", ViewGroup.class);
    target.createVisitCampaignButton = Utils.findRequiredViewAsType(source, R.id.button_create_visit_campaign, "field 'createVisitCampaignButton'", Button.class);
    target.createAwarenessCampaignButton = Utils.findRequiredViewAsType(source, R.id.button_create_awareness_campaign, "field 'createAwarenessCampaignButton'", Button.class);
    target.creditCardImageVIew = Utils.findRequiredViewAsType(source, R.id.imageview_credit_card, "field 'creditCardImageVIew'", ImageView.class);
    target.paymentAlertImageView = Utils.findRequiredViewAsType(source, R.id.imageview_payment_alert, "field 'paymentAlertImageView'", ImageView.class);
    target.dashboardTextView = Utils.findRequiredViewAsType(source, R.id.textview_dashboard, "field 'dashboardTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AdsBuilderPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeated call hits the null check above.
    this.target = null;

    target.vcContainer = null;
    target.acContainer = null;
    target.createVisitCampaignButton = null;
    target.createAwarenessCampaignButton = null;
    target.creditCardImageVIew = null;
    target.paymentAlertImageView = null;
    target.dashboardTextView = null;
  }
}
