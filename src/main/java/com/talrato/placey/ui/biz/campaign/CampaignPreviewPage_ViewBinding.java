/*
 * Binds each view field of CampaignPreviewPage to the view with its id under a source view, and
 * clears those fields again on unbind. The constructor assigns the ten fields in turn, using
 * findRequiredViewAsType, which fails when an id is missing or has another type. unbind is meant
 * to be called once; the first call drops the target, and any later call throws.
 */
package com.talrato.placey.ui.biz.campaign;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.view.CreditCardPreview;

public class CampaignPreviewPage_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; null afterwards marks the bindings as cleared.
   */
  private CampaignPreviewPage target;

  public CampaignPreviewPage_ViewBinding(CampaignPreviewPage target, View source) {
    this.target = target;

    target.nameTextView = Utils.findRequiredViewAsType(source, R.id.textview_name, "field 'nameTextView'", TextView.class);
    target.timezoneTextView = Utils.findRequiredViewAsType(source, R.id.textview_timezone, "field 'timezoneTextView'", TextView.class);
    target.bidTextView = Utils.findRequiredViewAsType(source, R.id.textview_bid, "field 'bidTextView'", TextView.class);
    target.budgetTextView = Utils.findRequiredViewAsType(source, R.id.textview_budget, "field 'budgetTextView'", TextView.class);
    target.budgetTypeTextView = Utils.findRequiredViewAsType(source, R.id.textview_budget_type, "field 'budgetTypeTextView'", TextView.class);
    target.cardPreview = Utils.findRequiredViewAsType(source, R.id.card_preview, "field 'cardPreview'", CreditCardPreview.class);
    target.addPaymentMethodViewStub = Utils.findRequiredViewAsType(source, R.id.viewstub_add_payment_method, "field 'addPaymentMethodViewStub'", ViewStub.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.button_confirm, "field 'confirmButton'", Button.class);
    target.policyAgreementTextView = Utils.findRequiredViewAsType(source, R.id.textview_policy_agreement, "field 'policyAgreementTextView'", TextView.class);
    target.paymentRuleTextView = Utils.findRequiredViewAsType(source, R.id.textview_payment_rule, "field 'paymentRuleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CampaignPreviewPage target = this.target;
    // A second unbind finds target null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are nulled, so a call made while clearing also sees
    // the bindings as cleared.
    this.target = null;

    target.nameTextView = null;
    target.timezoneTextView = null;
    target.bidTextView = null;
    target.budgetTextView = null;
    target.budgetTypeTextView = null;
    target.cardPreview = null;
    target.addPaymentMethodViewStub = null;
    target.confirmButton = null;
    target.policyAgreementTextView = null;
    target.paymentRuleTextView = null;
  }
}
