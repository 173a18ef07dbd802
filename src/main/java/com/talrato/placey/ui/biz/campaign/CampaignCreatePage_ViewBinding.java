/*
 * Wires the page's view fields to views in the inflated layout by id, using
 * findRequiredViewAsType, which fails if a view is missing or of the wrong type. unbind clears
 * every field again, and a second call throws.
 */
package com.talrato.placey.ui.biz.campaign;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.talrato.placey.ui.biz.view.BidInputWidget;
import com.talrato.placey.ui.biz.view.CurrencyInputWidget;

public class CampaignCreatePage_ViewBinding implements Unbinder {
  /**
   * The bound page, set to null once unbinding is done so the page can be detected as already
   * released.
   */
  private CampaignCreatePage target;

  /**
   * Each field is looked up inside the source view; the quoted field name is used in the error
   * message if the lookup fails.
   */
  public CampaignCreatePage_ViewBinding(CampaignCreatePage target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", ScrollView.class);
    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.edittext_name, "field 'nameEditText'", EditText.class);
    target.startDateTextView = Utils.findRequiredViewAsType(source, R.id.textview_schedule_date_start, "field 'startDateTextView'", TextView.class);
    target.endDateTextView = Utils.findRequiredViewAsType(source, R.id.textview_schedule_date_end, "field 'endDateTextView'", TextView.class);
    target.timezoneTextView = Utils.findRequiredViewAsType(source, R.id.textview_timezone, "field 'timezoneTextView'", TextView.class);
    target.bidInputWidget = Utils.findRequiredViewAsType(source, R.id.bid_input_widget, "field 'bidInputWidget'", BidInputWidget.class);
    target.bidDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.textview_bid_description, "field 'bidDescriptionTextView'", TextView.class);
    target.budgetRadioGroup = Utils.findRequiredViewAsType(source, R.id.radio_group_budget, "field 'budgetRadioGroup'", RadioGroup.class);
    target.budgetInputWidget = Utils.findRequiredViewAsType(source, R.id.budget_input_widget, "field 'budgetInputWidget'", CurrencyInputWidget.class);
    target.budgetDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.textview_budget_description, "field 'budgetDescriptionTextView'", TextView.class);
    target.createButton = Utils.findRequiredViewAsType(source, R.id.button_create_campaign, "field 'createButton'", Button.class);
  }

  @Override
  public void unbind() {
    CampaignCreatePage target = this.target;
    // Calling unbind twice throws, because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the view fields are cleared so this binding keeps no reference to the page
    // afterwards.
    this.target = null;

    target.scrollView = null;
    target.nameEditText = null;
    target.startDateTextView = null;
    target.endDateTextView = null;
    target.timezoneTextView = null;
    target.bidInputWidget = null;
    target.bidDescriptionTextView = null;
    target.budgetRadioGroup = null;
    target.budgetInputWidget = null;
    target.budgetDescriptionTextView = null;
    target.createButton = null;
  }
}
