package com.talrato.placey.ui.biz.helper;

import com.talrato.placey.base.LayerFragment;

/**
 * Campaign actions of the business pages (written from its callers). checkAndRun runs an action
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
}
