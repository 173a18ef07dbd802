/*
 * Drives a form for creating a campaign, keeping a shared Campaign object in step with the name
 * field, the start and end date pickers, the bid and budget inputs and the budget type radio group
 * as the user edits them. setCampaign must supply the campaign before onViewCreated runs, because
 * the listeners wired there read and write its schedule and budget straight away. setPlace later
 * sets the time zone and fetches bid and budget limits in the background, which are then pushed
 * into the input widgets. The create button checks the name and end date, then hands off to the
 * subclass's createCampaign.
 */
package com.talrato.placey.ui.biz.campaign;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.biz.campaign.CampaignCriteria;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.ui.biz.campaign.CampaignDateTimeFormat;
import com.talrato.placey.ui.biz.view.BidInputWidget;
import com.talrato.placey.ui.biz.view.CurrencyInputWidget;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TimeZones;
import com.talrato.placey.util.TextDecorator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.CampaignApi;

import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public abstract class CampaignCreatePage extends LayerFragment {
	private static final String TAG = CampaignCreatePage.class.getSimpleName();

    /**
     * Shared model that every listener writes into; it must be set through setCampaign before the
     * view is created.
     */
    protected Campaign campaign;
    /**
     * Bid and budget limits for the chosen place, stored when the criteria request completes and
     * null until then.
     */
    protected CampaignCriteria criteria;
    /**
     * Zone used for the date pickers' "today" bound; it starts as the device zone until setPlace
     * replaces it with the place's zone.
     */
    protected TimeZone timeZone = TimeZone.getDefault();

	@BindView(R.id.scrollview) protected ScrollView scrollView;

    protected @BindView(R.id.edittext_name) EditText nameEditText;

    protected @BindView(R.id.textview_schedule_date_start) TextView startDateTextView;
    protected @BindView(R.id.textview_schedule_date_end) TextView endDateTextView;
    @BindView(R.id.textview_timezone) TextView timezoneTextView;

    protected @BindView(R.id.bid_input_widget) BidInputWidget bidInputWidget;
    @BindView(R.id.textview_bid_description) TextView bidDescriptionTextView;

    protected @BindView(R.id.radio_group_budget) RadioGroup budgetRadioGroup;
    protected @BindView(R.id.budget_input_widget) CurrencyInputWidget budgetInputWidget;
    @BindView(R.id.textview_budget_description) TextView budgetDescriptionTextView;

    @BindView(R.id.button_create_campaign) Button createButton;

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // 48: SOFT_INPUT_ADJUST_NOTHING
        getActivity().getWindow().setSoftInputMode(48);
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();
        // 35: SOFT_INPUT_ADJUST_PAN | SOFT_INPUT_STATE_ALWAYS_HIDDEN
        getActivity().getWindow().setSoftInputMode(35);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Makes the root focusable so the create button can pull focus off the input fields.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // A non-null tag means the field is showing the required-field error text, so focusing it
        // clears that text and restores normal colour before the user types.
        nameEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && nameEditText.getTag() != null) {
                nameEditText.setTag(null);
                nameEditText.getText().clear();
                nameEditText.setTextColor(Color.BLACK);
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.log(TAG, "onTextChanged: " + s + ", " + nameEditText.getTag());
                // Blank input and changes made while the error tag is set are ignored, so the
                // campaign keeps its last real name.
                if (TextUtils.getTrimmedLength(s) > 0 && nameEditText.getTag() == null)
                    campaign.name = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        timezoneTextView.setVisibility(View.GONE);
        startDateTextView.setOnClickListener(v -> {
            DatePickerDialog dialog = CampaignDateTimeFormat.createDatePicker(getContext(), campaign.schedule.startDate, t -> {
                campaign.schedule.startDate = t;
                startDateTextView.setText(CampaignDateTimeFormat.formatDate(t));

                Logger.log(TAG, "start_date (before): " + campaign.schedule.startDate + ", " + CampaignDateTimeFormat.formatMillis(campaign.schedule.startDate));
                // The end date is only clamped once one has been picked (a value above zero); the
                // result is kept within start to start plus 89 days, e.g. start moved to day 100
                // with end on day 50 moves end to day 100, and start on day 0 with end on day 120
                // moves end to day 89.
                if (campaign.schedule.endDate > 0) {
                    // the end date may be at most 89 days after the start date
                    long maxEndDate = campaign.schedule.startDate + TimeUnit.DAYS.toMillis(89L);
                    if (campaign.schedule.startDate > campaign.schedule.endDate)
                        endDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.endDate = campaign.schedule.startDate));
                    else if (campaign.schedule.endDate > maxEndDate)
                        endDateTextView.setText(CampaignDateTimeFormat.formatDate(campaign.schedule.endDate = maxEndDate));
                }

                Logger.log(TAG, "start_date: " + campaign.schedule.startDate + ", " + CampaignDateTimeFormat.formatMillis(campaign.schedule.startDate));
                notifyScheduleChanged();
            });

            // Start dates can be picked from today in the campaign's time zone up to 365 days
            // ahead.
            long minStartDate = CampaignDateTimeFormat.getCalendar(timeZone).getTimeInMillis();
            long maxStartDate = TimeUnit.DAYS.toMillis(365L) + minStartDate;
            Logger.log(TAG, "start_date { min: " + CampaignDateTimeFormat.formatMillis(minStartDate) + ", max: " + CampaignDateTimeFormat.formatMillis(maxStartDate) + " }");
            dialog.getDatePicker().setMinDate(minStartDate);
            dialog.getDatePicker().setMaxDate(maxStartDate);

            showDialog(dialog);
        });

        DisplayUtils.setEnabled(endDateTextView, false);
        endDateTextView.setOnClickListener(v -> {
            long now = CampaignDateTimeFormat.getCalendar(timeZone)
                    .getTimeInMillis();
            // With no end date yet, the picker opens on today.
            long current = campaign.schedule.endDate <= 0 ? now : campaign.schedule.endDate;
            Logger.log(TAG, "end_date (before): " + campaign.schedule.endDate + ", " + CampaignDateTimeFormat.formatMillis(campaign.schedule.endDate));

            DatePickerDialog dialog = CampaignDateTimeFormat.createDatePicker(getContext(), current, t -> {
                campaign.schedule.endDate = t;

                Logger.log(TAG, "end_date: " + campaign.schedule.endDate + ", " + CampaignDateTimeFormat.formatMillis(campaign.schedule.endDate));

                endDateTextView.setTextColor(Color.BLACK);
                endDateTextView.setText(CampaignDateTimeFormat.formatDate(t));
                endDateTextView.setTag(null);
                notifyScheduleChanged();
            });

            // The end date can be no earlier than the start date or today, whichever is later, and
            // no later than 89 days after the start date.
            long minEndDate = Math.max(campaign.schedule.startDate, now);
            long maxEndDate = campaign.schedule.startDate + TimeUnit.DAYS.toMillis(89L);
            Logger.log(TAG, "end_date { min: " + CampaignDateTimeFormat.formatMillis(minEndDate) + ", max: " + CampaignDateTimeFormat.formatMillis(maxEndDate) + ", current: " + CampaignDateTimeFormat.formatMillis(now) + " }");

            dialog.getDatePicker().setMinDate(minEndDate);
            dialog.getDatePicker().setMaxDate(maxEndDate);

            showDialog(dialog);
        });

        bidInputWidget.setCurrency(campaign.budget.currency);
        bidInputWidget.setOnAmountChangeListener(v -> {
            campaign.budget.bid = v;
            updateBidDescription();
            // The budget's required minimum depends on the bid, so the budget is checked again
            // whenever the bid changes.
            budgetInputWidget.validate();
        });

        budgetInputWidget.setCurrency(campaign.budget.currency);
        budgetInputWidget.setOnAmountChangeListener(v -> {
            campaign.budget.total = v;
            updateBudgetDescription();
        });

        budgetInputWidget.addValidator(new CurrencyInputWidget.AmountValidator() {

            @Override
            public String getErrorMessage() {
                double amount = requiredAmount(bidInputWidget, budgetInputWidget);
                return getString(R.string.error_insufficient_budget, CurrencyFormatter.format(campaign.budget.currency, amount));
            }

            @Override
            public boolean isValid(CurrencyInputWidget widget, double amount) {
                // A zero budget always fails, even when every minimum is zero.
                boolean valid = amount >= requiredAmount(bidInputWidget, widget) && amount > 0.0;
                Logger.log(TAG, "onValidated { amount: " + amount + ", valid_amount: " + requiredAmount(bidInputWidget, budgetInputWidget) + " }");
                updateBudgetDescription();

                return valid;
            }

            // Example: bid 2.0, minimum bid 0.5 and minimum budget 10 give a required amount of
            // 10, so a budget of 8 is rejected.
            double requiredAmount(BidInputWidget bidInputWidget, CurrencyInputWidget budgetInputWidget) {
                // the budget must reach the bid, the minimum bid and the minimum budget
                return Math.max(Math.max(bidInputWidget.getAmount(), bidInputWidget.getMin()), budgetInputWidget.getMin());
            }
        });

        budgetRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked button maps to the type code "d" for daily and "l" for anything else.
            campaign.budget.type = checkedId == R.id.radio_button_daily_budget ? "d" : "l";
            updateBudgetDescription();
        });
        // Restores the radio selection from the campaign; any type other than "d" selects the
        // lifetime button, and the change listener above then also refreshes the description.
        budgetRadioGroup.check("d".equals(campaign.budget.type) ? R.id.radio_button_daily_budget : R.id.radio_button_lifetime_budget);

        createButton.setOnClickListener(v -> {
            // Moving focus to the root first takes it off the name field, so the focus listener
            // does not run while validation writes error text into it.
            getRootView().requestFocus();
            if (validateInputs())
                createCampaign();
        });
	}

    /**
     * Called only after validateInputs passes; subclasses send the campaign from here.
     */
    public abstract void createCampaign();

    private void notifyScheduleChanged() {
        Logger.log(TAG, "notifyScheduleChanged { start: " + campaign.schedule.startDate + ", end: " + campaign.schedule.endDate + " }");

        // The hook runs only for an ordered range; while the end date is still unset (zero) and
        // the start is set, it is skipped.
        if (campaign.schedule.startDate <= campaign.schedule.endDate)
            onScheduleRangeChanged(campaign.schedule.startDate, campaign.schedule.endDate);
    }

    /**
     * Empty hook for subclasses to react to a changed start and end date.
     */
    protected void onScheduleRangeChanged(long start, long end) {
    }

    public int getDayCount() {
        return campaign.schedule.days.size();
    }

    public void updateBidDescription() {
        String bid = CurrencyFormatter.format(campaign.budget.currency, bidInputWidget.getAverage());
        String text = getString(R.string.bid_desc, bid);
        bidDescriptionTextView.setText(TextDecorator.applySpans(text, () -> Collections.singletonList(new ForegroundColorSpan(Color.BLACK)), Collections.singletonList(bid)));
    }

    public void updateBudgetDescription() {
        // A daily budget is shown as its total over the scheduled days, e.g. 5 per day over 7 days
        // shows 35; a lifetime budget is shown as entered.
        int multiplier = "d".equals(campaign.budget.type) ? getDayCount() : 1;
        String total = CurrencyFormatter.format(campaign.budget.currency, campaign.budget.total * multiplier);
        String text = getString("d".equals(campaign.budget.type) ? R.string.daily_budget_desc : R.string.lifetime_budget_desc, total);
        budgetDescriptionTextView.setText(TextDecorator.applySpans(text, () -> Collections.singletonList(new ForegroundColorSpan(Color.BLACK)), Collections.singletonList(total)));
        // The description appears only once an end date is chosen and the budget is above zero.
        budgetDescriptionTextView.setVisibility(campaign.schedule.endDate > 0 && campaign.budget.total > 0.0 ? View.VISIBLE : View.GONE);
    }

    public boolean validateInputs() {
        // Holds the scroll position of the first field that fails, so the view scrolls to the
        // highest error.
        int offset = 0;

        boolean ok = true;
        // The "error" tag keeps a field that still shows the error message failing, since that
        // message is not blank.
        if (TextUtils.getTrimmedLength(nameEditText.getText()) == 0 || "error".equals(nameEditText.getTag())) {
            nameEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.highlight));
            nameEditText.setText(getString(R.string.error_field_required));
            nameEditText.setTag("error");
            offset = DisplayUtils.getOffsetTop(scrollView, nameEditText);
            ok = false;
        }

        // end date
        if (TextUtils.isEmpty(endDateTextView.getText()) || "error".equals(endDateTextView.getTag())) {
            endDateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.highlight));
            endDateTextView.setText(getString(R.string.error_field_required));
            endDateTextView.setTag("error");

            if (offset == 0)
                offset = DisplayUtils.getOffsetTop(scrollView, endDateTextView);
            ok = false;
        }

        // A failing field at the very top gives offset 0, in which case no scroll happens.
        if (offset > 0)
            scrollView.scrollTo(0, offset);

        return ok;
    }

    /**
     * Must run before the view is created; an empty currency is filled from the user's profile so
     * the widgets get one.
     */
    public void setCampaign(Campaign campaign) {
        Logger.log(TAG, "setCampaign: " + campaign);
        this.campaign = campaign;
        if (TextUtils.isEmpty(campaign.budget.currency))
            campaign.budget.currency = UserConfig.getProfile().getCurrency();
    }

    protected void setPlace(Place place, boolean direct) {
        // The time zone comes from the place's position and is stored on the schedule by its ID,
        // which is also shown in the now visible label.
        timeZone = TimeZones.forContext(getContext()).timeZoneAt(place.getPosition());
        campaign.schedule.timeZone = timeZone.getID();
        timezoneTextView.setText(campaign.schedule.timeZone);
        timezoneTextView.setVisibility(View.VISIBLE);

        Logger.log(TAG, "setPlace: " + place + ", timezone: " + campaign.schedule.timeZone);
        // Limits are requested for the place in the campaign's currency; the result arrives
        // asynchronously.
        CampaignApi.getCriteria(place, campaign.budget.currency).then(new ApiCallback<CampaignCriteria>() {
            @Override
            public void onCompleted(CampaignCriteria result) {
                CampaignCreatePage.this.criteria = result;
                // Widget updates go through runOnMainThread.
                runOnMainThread(() -> {
                    bidInputWidget.setCriteria(result.minBid, result.maxBid, result.averageBid);
                    updateBidDescription();

                    // Raising the minimum budget changes what the budget validator's required
                    // amount returns.
                    budgetInputWidget.setMin(result.minBudget);
                });
            }
        });
    }
}
