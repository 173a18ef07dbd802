/*
 * Shows a summary of the campaign passed in the arguments, and either submits it or, when the
 * "view_details" key is present, offers an edit button instead. onCreate unwraps the campaign,
 * onFragmentCreated fills in the texts and sets up the confirm button for the chosen mode, and
 * onFragmentVisible picks the default card from PaymentCardStore or shows the add-payment prompt.
 * A card added through AddCreditCardPage comes back in deliverResult, which makes it the default
 * on the server, caches it and enables confirm. submitCampaign creates or updates the campaign
 * and, on success, returns to the campaign list.
 */
package com.talrato.placey.ui.biz.campaign;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.model.payment.currency.CurrencyFormatter;
import com.talrato.placey.ui.biz.AdsBuilderPage;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignListPage;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignPreviewPage;
import com.talrato.placey.ui.biz.helper.CampaignHelper;
import com.talrato.placey.ui.biz.PaymentCardStore;
import com.talrato.placey.ui.biz.payment.AddCreditCardPage;
import com.talrato.placey.ui.biz.view.CreditCardPreview;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.SpannableTextBuilder;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.CampaignApi;
import com.talrato.sdk.api.CardApi;
import com.talrato.sdk.callback.BooleanCallback;
import com.google.common.collect.Lists;

import org.parceler.Parcels;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Abstract, so it is only shown through subclasses. Every method that reads "data" or
 * "view_details" assumes getArguments() is non-null.
 */
public abstract class CampaignPreviewPage extends LayerFragment {

	private static final String TAG = CampaignPreviewPage.class.getSimpleName();

	@BindView(R.id.textview_name) TextView nameTextView;
	@BindView(R.id.textview_timezone) TextView timezoneTextView;
	@BindView(R.id.textview_bid) TextView bidTextView;
	@BindView(R.id.textview_budget) TextView budgetTextView;
	@BindView(R.id.textview_budget_type) TextView budgetTypeTextView;
	@BindView(R.id.card_preview) CreditCardPreview cardPreview;
	@BindView(R.id.viewstub_add_payment_method) ViewStub addPaymentMethodViewStub;
	@BindView(R.id.button_confirm) Button confirmButton;
	@BindView(R.id.textview_policy_agreement) TextView policyAgreementTextView;
	@BindView(R.id.textview_payment_rule) TextView paymentRuleTextView;

	/**
	 * Null until the stub is first inflated, and set back to null once a card has been added.
	 */
	View addPaymentMethodView;

	/**
	 * Set in onCreate from the "data" argument; every later callback reads it without a null
	 * check.
	 */
	protected Campaign campaign;

	/**
	 * The campaign is wrapped under "data", the key onCreate unwraps. "path" is added only when it
	 * is non-empty, so a null or "" path leaves the key absent. No "view_details" key is set, so
	 * the page opens in submit mode.
	 */
	public static void openVisitPreview(LayerFragment fragment, Campaign campaign, String path) {
		Bundle arg = new Bundle();
		arg.putParcelable("data", Parcels.wrap(campaign));
		if ( ! TextUtils.isEmpty(path)) {
			arg.putString("path", path);
		}
		fragment.startFragment(new VisitCampaignPreviewPage(), arg);
	}

	@Override
	public boolean onBackPressed() {
		// Back is always refused (taken and dropped) while the "view_details" key is present,
		// whatever its value. Otherwise the base page decides.
		return getArguments().containsKey("view_details") ? true : super.onBackPressed();
	}

	@Override
	public void onFragmentVisible() {
		super.onFragmentVisible();

		setFragmentResumed(true);

		// show the default card, or offer to add one when no card is stored
		List<CreditCard2> cards = PaymentCardStore.load();
		if ( ! cards.isEmpty()) {
			// The first card with primary set wins; later cards in the stored order are ignored.
			for (CreditCard2 card : cards) {
				if (card.primary) {
					cardPreview.setCreditCard(card);
					// Confirm is enabled only when a card is marked default, and never while
					// status is 3. With cards but no default, it stays disabled from
					// onFragmentCreated.
					confirmButton.setEnabled(3 != campaign.status);
					break;
				}
			}
		} else {
			showAddPaymentView();
		}
	}

	public void showAddPaymentView() {
		// A ViewStub inflates only once, so the null check stops a second inflate on later visits
		// while the prompt is still shown.
		if (null == addPaymentMethodView) {
			addPaymentMethodView = addPaymentMethodViewStub.inflate();
			addPaymentMethodView.setOnClickListener(v -> {
				AddCreditCardPage.startAddCard(CampaignPreviewPage.this);
			});
		}
	}

	/**
	 * Submits the campaign and returns to the campaign list on success. In both branches an error
	 * goes to the base callback first, then the indicator is dismissed with false.
	 */
	public void submitCampaign() {
		LoadingIndicator.show(getContext());
		// Pops back to the AdsBuilderPage entry, then pushes the campaign list from there. It runs
		// through runOnMainThread because it changes the page stack from a network callback.
		Runnable goBack = () -> popBackTo(AdsBuilderPage.TAG, (f) -> f.startFragment(new CampaignListPage()));

		// TextUtils.isEmpty treats a null id and "" alike, so either one creates a new campaign
		// instead of updating.
		if (TextUtils.isEmpty(campaign.id)) {
			CampaignApi.create(campaign)
					.then(new ApiCallback<Campaign>() {
								@Override
								public void onCompleted(Campaign value) {
									LoadingIndicator.hide();
									runOnMainThread(goBack);
								}

								@Override
								public void onError(ResponseException e) {
									super.onError(e);
									LoadingIndicator.dismiss(false);
								}
							});
		} else {
			CampaignApi.update(campaign)
					.then(new ApiCallback<Campaign>() {
								@Override
								public void onCompleted(Campaign value) {
									LoadingIndicator.hide();
									// A null update result keeps the user on this page and shows
									// an OK dialog with the ev_campaign_end text, formatted with
									// the campaign name.
									if (value != null) {
										runOnMainThread(goBack);
									} else {
										CampaignPreviewPage page = CampaignPreviewPage.this;

										runOnMainThread(() -> {
											DialogBuilder dialog = DialogBuilder.create(page.getContext());
											dialog.setMessage(page.getString(R.string.ev_campaign_end, CampaignPreviewPage.this.campaign.name));
											dialog.addOkButton();
											page.showPopup(dialog);
										});
									}
								}

								@Override
								public void onError(ResponseException e) {
									super.onError(e);
									LoadingIndicator.dismiss(false);
								}
							});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is read in onCreate so campaign is set before onFragmentCreated and onFragmentVisible
		// use it. It must be Parcels-wrapped under "data", as openVisitPreview does.
		campaign = Parcels.unwrap(getArguments().getParcelable("data"));
		Logger.debug(TAG, "campaign: " + campaign);
	}

	@Override
	public void onFragmentCreated(View v, Bundle savedInstanceState) {
		super.onFragmentCreated(v, savedInstanceState);

		nameTextView.setText(campaign.name);
		// campaign.schedule and campaign.budget must be non-null, or these lines throw.
		timezoneTextView.setText(campaign.schedule.timeZone);

		bidTextView.setText(CurrencyFormatter.format(campaign.budget.currency, campaign.budget.bid));
		budgetTextView.setText(CurrencyFormatter.format(campaign.budget.currency, campaign.budget.total));
		// "d" selects daily_budget, and any other type, including null, shows lifetime_budget.
		// Writing the literal first keeps a null type from throwing.
		budgetTypeTextView.setText("d".equals(campaign.budget.type) ? R.string.daily_budget : R.string.lifetime_budget);

		// Starts disabled. onFragmentVisible or a successful card add enables it.
		confirmButton.setEnabled(false);

		// View-details mode restyles confirm as a 32dp white edit button and hides the policy and
		// payment-rule texts.
		if (getArguments().containsKey("view_details")) {
			ViewGroup.LayoutParams params = confirmButton.getLayoutParams();
			params.height = DisplayUtils.dpToPx(32f);
			confirmButton.setLayoutParams(params);
			confirmButton.setClipToOutline(false);
			confirmButton.setTextColor(Color.BLACK);
			confirmButton.setText(R.string.edit_campaign);
			confirmButton.setBackgroundResource(R.drawable.popin_button_white_bg);

			// The edit action runs only through CampaignHelper.checkAndRun. The parent fragment is
			// cast to LayerFragment, so the page must be hosted inside one.
			confirmButton.setOnClickListener(b -> CampaignHelper.checkAndRun(CampaignPreviewPage.this, () -> CampaignHelper.editCampaign((LayerFragment) getParentFragment(), campaign)));

			// Status 3 hides the button and also the card preview's parent container, not just the
			// preview itself.
			if (3 == campaign.status) {
				confirmButton.setVisibility(View.GONE);
				((View) cardPreview.getParent()).setVisibility(View.GONE);
			}

			policyAgreementTextView.setVisibility(View.GONE);
			paymentRuleTextView.setVisibility(View.GONE);
		} else {
			confirmButton.setOnClickListener(b -> submitCampaign());

			// Without LinkMovementMethod, the link spans from SpannableTextBuilder would not
			// respond to taps.
			policyAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
			SpannableTextBuilder policyBuilder = SpannableTextBuilder.from(getContext());
			policyBuilder.setText(R.string.campaign_policy_agreement);
			policyBuilder.setLinkUrls(() -> Arrays.asList(0, R.string.url_user_tos, R.string.url_biz_tos, R.string.url_privacy_policy));
			policyBuilder.setSpans(() -> Collections.singletonList(new ForegroundColorSpan(Color.BLACK)));
			policyAgreementTextView.setText(policyBuilder.build());

			paymentRuleTextView.setMovementMethod(LinkMovementMethod.getInstance());
			SpannableTextBuilder ruleBuilder = SpannableTextBuilder.from(getContext());
			ruleBuilder.setText(R.string.campaign_payment_rule);
			ruleBuilder.setLinkUrls(() -> Collections.singletonList(R.string.url_talrato_points_rules));
			paymentRuleTextView.setText(ruleBuilder.build());
		}
	}

	@Override
	public void onInvalidateToolbar(AppToolbar toolbar) {
		// In view-details mode the base toolbar setup is skipped entirely, so neither it nor the
		// title is applied.
		if ( ! getArguments().containsKey("view_details")) {
			super.onInvalidateToolbar(toolbar);
			toolbar.setTitle(R.string.campaign_preview);
		}
	}

	@Override
	public void deliverResult(int requestCode, int resultCode, Bundle data) {
		super.deliverResult(requestCode, resultCode, data);

		// Any other request or result code is left to the base class alone.
		if (requestCode == AddCreditCardPage.REQUEST_ADD_CARD && resultCode == Activity.RESULT_OK) {
			// With RESULT_OK, data must be non-null and hold a Parcels-wrapped card under "data".
			CreditCard2 card = Parcels.unwrap(data.getParcelable("data"));
			Logger.debug(TAG, "New credit card added: " + card.id);

			LoadingIndicator.show(getContext());
			// The card becomes the default on the server before anything local changes. On failure
			// only the indicator is dismissed, and confirm stays as it was.
			CardApi.setDefaultCard(card.id).then(new BooleanCallback() {
				@Override
				public void onSuccess(boolean success) {
					LoadingIndicator.dismiss(success);
					if (success) {
						card.primary = true;
						// The card is marked default before it is cached, so the next onFragmentVisible
						// selects it.
						PaymentCardStore.save(Lists.newArrayList(card));

						// Views are touched only through runOnMainThread, because this runs inside
						// the network callback.
						runOnMainThread(() -> {
							cardPreview.setCreditCard(card);
							// Unlike onFragmentVisible, this enables confirm without checking
							// campaign.status.
							confirmButton.setEnabled(true);

							// The inflated prompt is removed from its parent, and the field is
							// cleared so the page no longer refers to it.
							if (null != addPaymentMethodView) {
								ViewGroup parent = (ViewGroup) addPaymentMethodView.getParent();
								if (null != parent) {
									parent.removeView(addPaymentMethodView);
								}
								addPaymentMethodView = null;
							}
						});
					}
				}
			});
		}
	}
}
