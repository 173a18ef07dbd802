package com.talrato.placey.ui.geoinfo;

import android.content.Intent;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignDetailNavigator;
import com.talrato.placey.util.ToastUtils;

import org.parceler.Parcels;

/**
 * Where the place panel's pop-in card leads: the owner's campaign
 * dashboard, or a check-in at the panel's place, which opens the studio to record there once the
 * pop-in has started and the user is within its area.
 */
public class GeoinfoNavigator {

    private final GeoinfoAdapter adapter;

    public GeoinfoNavigator(GeoinfoAdapter adapter) {
        this.adapter = adapter;
    }

    /** The campaign's dashboard (its first tab). */
    public void openCampaign(String campaignId) {
        Campaign campaign = new Campaign();
        campaign.id = campaignId;
        CampaignDetailNavigator.open(adapter.getGeoinfoView().getParentFragment(), campaign, 0);
    }

    /** Records at the place for its pop-in: refused with a message before the start or outside the area. */
    public void checkin(boolean inArea, boolean started) {
        GeoinfoView view = adapter.getGeoinfoView();
        if (!started) {
            ToastUtils.show(view.getContext(), R.string.popin_not_started);
        } else if (!inArea) {
            ToastUtils.show(view.getContext(), R.string.popin_not_in_area);
        } else {
            LocalBroadcast.send(view.getContext(), new Intent("ev.launchStudio")
                    .putExtra("location", Parcels.wrap(view.geoInfo))
                    .putExtra("attend_popin", true)
                    .putExtra("publish_from", "geoinfo"));
        }
    }
}
