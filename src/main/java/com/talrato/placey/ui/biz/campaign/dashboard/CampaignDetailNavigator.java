package com.talrato.placey.ui.biz.campaign.dashboard;

import android.os.Bundle;

import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.biz.campaign.Campaign;

import org.parceler.Parcels;

/**
 * Opens a campaign's dashboard (its insight page) from the campaign list or a transaction row;
 * the campaign travels Parcels-wrapped under "data", as CampaignInsightPage reads it, and the
 * requested tab under "tab".
 */
public final class CampaignDetailNavigator {

    private CampaignDetailNavigator() {
    }

    public static void open(LayerFragment parent, Campaign campaign, int tab) {
        Bundle args = new Bundle();
        args.putParcelable("data", Parcels.wrap(campaign));
        args.putInt("tab", tab);
        parent.startFragment(new CampaignInsightPage(), args);
    }
}
