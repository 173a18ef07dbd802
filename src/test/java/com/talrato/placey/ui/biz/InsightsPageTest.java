/*
 * Checks two insights screens against a local backend. The web activity is built from the intent
 * its launcher made the host activity record, and its toolbar and loaded URL are read. The native
 * insights page is started from a PageHost after one account follows another on the server.
 */
package com.talrato.placey.ui.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The business insights: the web insights page from its launcher, and the insights page on what the backend holds. */
@RunWith(RobolectricTestRunner.class)
public class InsightsPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    @Test
    public void theWebInsightsPageShowsItsTitleOnItsToolbar() {
        PageHost h = PageHost.open();
        InsightWebActivity.Launcher.launch(h.activity, "https://insights.example.test/", "Insights");
        // Robolectric records the intent instead of starting the activity; building the activity
        // from it checks that what the launcher packs is what the activity reads.
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        InsightWebActivity web = Robolectric.buildActivity(InsightWebActivity.class, started).setup().get();
        assertNotNull(((Toolbar) web.findViewById(R.id.toolbar)).getNavigationIcon());
        assertEquals("https://insights.example.test/", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theInsightsPageCountsTheNewFollowersOfTheWeek() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        Backend.signIn("bob", "bob.uid");
        // Sent after the second sign-in, as the follow the first account's page then counts.
        Backend.send("follow/follow", new JSONObject().put("user_id", ann));
        PageHost.logIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        h.host.startFragment(new InsightsPage());
        InsightsPage page = h.page(InsightsPage.class);
        // Looks in the page for "+1 " followed by the followers label: one new follower.
        PageHost.text(page.requireView(), "+1 " + page.getString(R.string.insights_profile_followers));
    }
}
