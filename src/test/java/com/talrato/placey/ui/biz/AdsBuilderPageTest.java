/*
 * Signs a business profile in with EUR, opens AdsBuilderPage through BizPages and checks its
 * dashboard entry twice. While the account has no campaign, the entry is greyed and a click only
 * shows an alert. Once a campaign is created on the backend and the page is resumed, the entry is
 * selected and opens CampaignListPage.
 */
package com.talrato.placey.ui.biz;

import static com.talrato.placey.ui.biz.BizPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignListPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ads builder's dashboard entry, which follows the account's campaigns. */
@RunWith(RobolectricTestRunner.class)
public class AdsBuilderPageTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        BizPages.useProfile(Backend.signIn("biz-cy", "cy.biz"), "EUR");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theDashboardEntryOpensTheCampaignListOnceACampaignExists() throws Exception {
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("ads_builder", true);  // the intro was seen
        BizPages pages = new BizPages();
        AdsBuilderPage.open(pages.host);
        AdsBuilderPage builder = pages.page(AdsBuilderPage.class);

        // no campaigns yet: the dashboard entry is greyed and only says so
        View dashboard = builder.requireView().findViewById(R.id.textview_dashboard);
        // The grey the entry turns to when the campaigns answer is empty.
        int grey = ContextCompat.getColor(builder.requireContext(), R.color.text_a40);
        waitFor(() -> ((TextView) dashboard).getCurrentTextColor() == grey);  // the campaigns' answer is in
        // Not selected while no campaign exists.
        assertFalse(dashboard.isSelected());
        dashboard.performClick();
        // The click only shows an alert, and its message must be no_campaigns_yet.
        AlertDialog none = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(builder.getString(R.string.no_campaigns_yet), shadowOf(none).getMessage().toString());
        none.dismiss();

        // a campaign made meanwhile shows when the page comes back
        Backend.send("campaign/create", new JSONObject().put("campaign", new JSONObject().put("type", "v").put("name", "Spring")));
        // Pausing and resuming the controller brings the page back, which makes it ask for the
        // campaigns again.
        pages.controller.pause().resume();
        waitFor(dashboard::isSelected);
        dashboard.performClick();
        // Now the click opens the campaign list.
        assertTrue(pages.page(CampaignListPage.class).isAdded());
    }
}
