package com.talrato.placey.ui.biz.helper;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignCreatePage;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.api.CampaignApi;

/**
 * Campaign actions of the business pages. checkAndRun runs an action
 * only while the account may change campaigns, i.e. no campaign payment has failed (the payment
 * check of BizPermissionHelper, which otherwise shows the payment-failure notice).
 */
public final class CampaignHelper {

    private CampaignHelper() {
    }

    public static void checkAndRun(LayerFragment page, Runnable action) {
        if (BizPermissionHelper.check(page))
            action.run();
    }

    /** Opens the campaign's form to change it; submitting updates the same campaign. */
    public static void editCampaign(LayerFragment page, Campaign campaign) {
        VisitCampaignCreatePage form = new VisitCampaignCreatePage();
        form.setCampaign(campaign.clone());
        page.startFragment(form);
    }

    /** Opens the form filled with a copy of the campaign; submitting creates a new one. */
    public static void duplicate(LayerFragment page, Campaign campaign) {
        Campaign copy = campaign.clone();
        copy.id = "";
        copy.status = -1;
        VisitCampaignCreatePage form = new VisitCampaignCreatePage();
        form.setCampaign(copy);
        page.startFragment(form);
    }

    /** Pauses a running campaign or resumes a paused one (status 2), then runs done. */
    public static void toggleState(LayerFragment page, Campaign campaign, Runnable done) {
        boolean paused = campaign.status == 2;
        (paused ? CampaignApi.resume(campaign.id) : CampaignApi.pause(campaign.id)).then(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean ok) {
                if (Boolean.TRUE.equals(ok))
                    campaign.status = paused ? 1 : 2;
                done.run();
            }
        });
    }

    /** Deletes a scheduled campaign, then runs done. */
    public static void delete(LayerFragment page, Campaign campaign, Runnable done) {
        CampaignApi.delete(campaign.id).then(new ApiCallback<Boolean>() {
            @Override
            public void onCompleted(Boolean ok) {
                done.run();
            }
        });
    }
}
