/*
 * Seeds 1250 points for ann on the Backend's server and fetches her rewards once through Points
 * before any page opens. It then shows PurchasePointsPage through its launcher and reads the
 * points view, the pack container and the help dialog. Last, it reads the server's count back to
 * show that nothing was spent.
 */
package com.talrato.placey.ui.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.widget.dialog.RoundedAppDialog;
import com.talrato.sdk.api.Points;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The points store (PurchasePointsPage.show): the user's points as the server counts them, and no
 * pack to buy while billing answers nothing (unpaid): only the header is there.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePointsPageTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    @Test
    public void theServerPointsAreShownAndNoPackIsOfferedWithoutBilling() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        Seed.points(backend.server, ann, 1250);
        // A one-slot array lets the anonymous callback store its result where the waiting lambda
        // can see it; waiting goes on while the slot is null.
        Object[] rewards = new Object[1];
        Points.INSTANCE.getUserRewards().then(new com.talrato.sdk.ApiCallback<com.talrato.placey.model.reward.UserRewards>() {
            @Override public void onCompleted(com.talrato.placey.model.reward.UserRewards r) { rewards[0] = r; }
        });
        PageHost.waitFor(() -> rewards[0]);
        PageHost host = PageHost.open();

        PurchasePointsPage.Launcher.show(host.host);

        PurchasePointsPage page = host.page(PurchasePointsPage.class);
        TextView points = PageHost.waitFor(() -> page.requireView().findViewById(R.id.myPointsTextView));
        // 1250 is shown with a grouping separator, as "1,250".
        assertEquals("1,250", points.getText().toString());
        LinearLayout container = page.requireView().findViewById(R.id.containerView);
        // With billing unpaid, no pack row is added, so the container holds only its header.
        assertEquals(1, container.getChildCount());  // the header; no product row

        page.requireView().findViewById(R.id.iv_question).performClick();
        PageHost.idle(100);
        assertNotNull(ShadowDialog.getLatestDialog());
        // Opening the page and its help dialog leave the server's 1250 points as they were.
        assertEquals(1250, Seed.points(backend.server, ann));
    }
}
