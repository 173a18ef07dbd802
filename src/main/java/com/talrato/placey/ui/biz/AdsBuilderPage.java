/*
 * Drives the advertising entry screen. On a first visit it hands off to IntroPage; after that it
 * loads the user's payment cards and campaigns. A loading indicator stays up until both requests
 * report back through a shared two-count barrier. The results set the view state: the card icon is
 * selected when cards exist, and the dashboard link is enabled when at least one campaign exists.
 * onResume re-reads stored cards and the payment issue state, and may refresh campaigns without
 * touching the barrier. Creating a campaign goes through SelectCurrencyPage first when the profile
 * has no currency, and both child pages report back through deliverResult.
 */
package com.talrato.placey.ui.biz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.core.CompletionBarrier;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.AppToolbar;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.payment.card.CreditCard2;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignListPage;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignCreatePage;
import com.talrato.placey.ui.biz.payment.PaymentMethodsPage;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.CampaignApi;
import com.talrato.sdk.api.CardApi;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class AdsBuilderPage extends LayerFragment {
    public static final String TAG = AdsBuilderPage.class.getSimpleName();

    @BindView(R.id.container_visit_campaign)
    ViewGroup vcContainer;
    @BindView(R.id.container_awareness_campaign)
    ViewGroup acContainer;

    @BindView(R.id.button_create_visit_campaign)
    Button createVisitCampaignButton;
    @BindView(R.id.button_create_awareness_campaign)
    Button createAwarenessCampaignButton;
    @BindView(R.id.imageview_credit_card)
    ImageView creditCardImageVIew;
    @BindView(R.id.imageview_payment_alert)
    ImageView paymentAlertImageView;
    @BindView(R.id.textview_dashboard)
    TextView dashboardTextView;

    // payment methods and campaigns
    private final CompletionBarrier pendingTasks = new CompletionBarrier(2);

    /**
     * Registers the completion listener and shows the indicator, then starts the card request and
     * the campaign request without waiting for either. Each callback counts the barrier down once,
     * which matches the count of 2 the barrier was built with.
     */
    private void loadPaymentCards() {
        // The listener marks the page's load as completed and hides the indicator. It is added
        // before either request starts, so no countdown can come before it.
        pendingTasks.addListener(() -> {
            setLoadCompleted(true);
            LoadingIndicator.hide();
        });
        LoadingIndicator.show(getContext());
        CardApi.list(10).then(new ApiCallback<List<CreditCard2>>() {
            @Override
            public void onCompleted(List<CreditCard2> cards) {
                // The fetched list is stored before its first card is flagged primary. An empty
                // list still reaches countDown, so the barrier is not left one short.
                PaymentCardStore.save(cards);
                if (!cards.isEmpty()) {
                    cards.get(0).primary = true;
                    // The view change from the network callback is posted through runOnMainThread.
                    runOnMainThread(() -> creditCardImageVIew.setSelected(true));
                }
                pendingTasks.countDown();
            }
        });

        // Uses the counting overload, which supplies the barrier's second countdown.
        loadCampaigns();
    }

    /**
     * Starts a new instance of this page from the given parent page.
     */
    public static void open(LayerFragment parent) {
        parent.startFragment(new AdsBuilderPage());
    }

    private void loadCampaigns() {
        loadCampaigns(true);
    }

    /**
     * The shared barrier is counted down only when countBarrier is true, so later refreshes
     * leave the initial load's count untouched.
     */
    private void loadCampaigns(boolean countBarrier) {
        // 檢查有沒有已建立的 campaign
        CampaignApi.list("", Pagination.create(30, "offset")).then(new ApiCallback<List<Campaign>>() {
            @Override
            public void onCompleted(List<Campaign> result) {
                // An empty result disables the dashboard link, and any non-empty result enables
                // it.
                runOnMainThread(() -> setDashboardEnabled(!result.isEmpty()));
                if (countBarrier) {
                    pendingTasks.countDown();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Payment issue state is read again on every resume. Selected means there is no issue, and
        // the alert icon is shown only when there is one.
        createVisitCampaignButton.setSelected(!ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue());
        paymentAlertImageView.setVisibility(ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue() ? View.VISIBLE : View.GONE);

        List<CreditCard2> cards = PaymentCardStore.load();
        // A null or empty stored card list leaves the card icon unselected.
        creditCardImageVIew.setSelected(cards != null && !cards.isEmpty());
        // The refresh runs only when isActivelyResumed() is true, and it passes false so the first
        // load's two countdowns stay as they are.
        if (isActivelyResumed()) {
            loadCampaigns(false);
        }
    }

    @Override
    public void onLoadData() {
        UserPrefs prefs = UserPrefs.getInstance(getContext());
        // On a first visit the intro is shown and nothing loads yet; loadPaymentCards then runs
        // from deliverResult once the intro returns OK.
        if (!prefs.getBoolean("ads_builder")) {
            startFragmentForResult(new IntroPage(), IntroPage.REQUEST_CODE_INTRO, null);
        } else {
            // 載入綁定的付款方式與廣告
            loadPaymentCards();
        }
    }

    /**
     * The type is "v" or "a", from the two create buttons. Only the currency branch carries it
     * forward, and both branches lead to VisitCampaignCreatePage.
     */
    public void createCampaign(String type) {
        // 還沒 setup currency
        if (TextUtils.isEmpty(UserConfig.getProfile().getCurrency())) {
            Bundle args = new Bundle();
            args.putString("type", type);
            // The default locale's currency code is passed for preselection. SelectCurrencyPage
            // uses the US currency when that code is not in its supported list.
            args.putString("data", Currency.getInstance(Locale.getDefault()).getCurrencyCode());
            startFragmentForResult(new SelectCurrencyPage(), SelectCurrencyPage.REQUEST_CODE_CURRENCY, args);
        } else {
            startFragment(new VisitCampaignCreatePage());
        }
    }

    public void setDashboardEnabled(boolean enabled) {
        // The selected state is also the flag the dashboard click listener reads to choose between
        // opening CampaignListPage and showing the no-campaigns dialog.
        dashboardTextView.setTextColor(enabled ? Color.BLACK : ContextCompat.getColor(getContext(), R.color.text_a40));
        dashboardTextView.setSelected(enabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The awareness campaign section is hidden each time the view is created.
        acContainer.setVisibility(View.GONE);

        creditCardImageVIew.setOnClickListener((v) -> {
            startFragment(new PaymentMethodsPage());
        });

        dashboardTextView.setOnClickListener((v) -> {
            // This is true only after loadCampaigns has seen at least one campaign.
            if (v.isSelected()) {
                startFragment(new CampaignListPage());
            } else {
                // No campaigns yet
                DialogBuilder dialog = DialogBuilder.create(getContext());
                dialog.setMessage(R.string.no_campaigns_yet);
                dialog.show();

                showPopup(dialog);
            }
        });

        // Matches the onResume rule: the button is selected when there is no payment issue.
        createVisitCampaignButton.setSelected(!ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue());
        createVisitCampaignButton.setOnClickListener((v) -> createCampaign("v"));

        createAwarenessCampaignButton.setSelected(!ServiceRegistry.getInstance(getContext()).paymentState.hasPaymentIssue());
        createAwarenessCampaignButton.setOnClickListener((v) -> createCampaign("a"));
    }

    @Override
    public void onInvalidateToolbar(AppToolbar toolbar) {
        super.onInvalidateToolbar(toolbar);
        toolbar.setTitle(R.string.ads_builder);
    }

    @Override
    public void deliverResult(int requestCode, int resultCode, Bundle data) {
        super.deliverResult(requestCode, resultCode, data);

        if (requestCode == IntroPage.REQUEST_CODE_INTRO) {
            // When the intro finishes with OK, it is marked seen so onLoadData skips it next
            // time, and then data loads. Any other result leaves the page.
            if (resultCode == Activity.RESULT_OK) {
                UserPrefs prefs = UserPrefs.getInstance(getContext());
                prefs.putBoolean("ads_builder", true);
                // 載入綁定的付款方式與廣告
                loadPaymentCards();
            } else {
                onBackPressed();
            }
        } else if (requestCode == SelectCurrencyPage.REQUEST_CODE_CURRENCY) {
            // A currency result other than OK does nothing, so the page stays as it is.
            if (resultCode == Activity.RESULT_OK) {
                // Both values come back in SelectCurrencyPage's arguments: the chosen code, and
                // the type first passed by createCampaign. Here they are only logged.
                String code = data.getString("data");
                String type = data.getString("type");

                Logger.log(TAG, "code: " + code + ", type: " + type);
                startFragment(new VisitCampaignCreatePage());
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.ads_builder_page;
    }
}
