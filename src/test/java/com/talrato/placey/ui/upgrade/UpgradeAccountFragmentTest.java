/*
 * Covers both ends of the account upgrade. The first test signs eve up through AccountApi and
 * opens UpgradeAccountFragment for a result with openFromBigCard set. A click on the upgrade
 * button must then start BizBrowserActivity with a dashboard URL that carries the big-card
 * utm_medium and a token. The second test starts BizBrowserActivity directly and posts an
 * embeddedClose message through the object registered as "appInterface". The activity must then be
 * finishing.
 */
package com.talrato.placey.ui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.service.Backend.await;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.model.local.AppInterface;
import com.talrato.placey.ui.common.BizBrowserActivity;
import com.talrato.sdk.api.AccountApi;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account upgrade (UpgradeAccountFragment, as the profile's upgrade card opens it): the upgrade goes to the signed-in business web pages. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAccountFragmentTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void upgradeOpensTheSignedInBusinessDashboard() throws Exception {
        // The awaited sign-up result must be null before the test goes on, so the upgrade runs for
        // a freshly signed-up account.
        assertNull(await(AccountApi.signUp(context, "fm_id", "eve", "N eve", "eve.uid", "eve@example.test", "pw-eve")));

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        // Opening from the big card is what the URL's utm_medium=ProfileBigCard is checked against
        // below.
        args.putBoolean("openFromBigCard", true);
        host.startFragmentForResult(new UpgradeAccountFragment(), UpgradeAccountFragment.REQUEST_CODE, args,
                LayerFragment.FragmentConfig.Companion.getDefault());

        UpgradeAccountFragment page = waitFor(() -> find(activity.getSupportFragmentManager(), UpgradeAccountFragment.class));
        page.requireView().findViewById(R.id.upgradeButton).performClick();

        // The browser may start later, so the test waits for the next started activity.
        Intent started = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(BizBrowserActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("url");
        assertTrue(url, url.contains("/dashboard?") && url.contains("utm_medium=ProfileBigCard"));
        // "&token=" checks that a token parameter follows another query parameter in the URL.
        assertTrue(url, url.contains("&token="));
    }

    @Test
    public void theBusinessPageClosesWhenItsWebPageAsksWithNoArguments() {
        Intent intent = new Intent(context, BizBrowserActivity.class).putExtra("url", "https://ads.example.test/dashboard");
        BizBrowserActivity browser = Robolectric.buildActivity(BizBrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        ((AppInterface) shadowOf(web).getJavascriptInterface("appInterface")).postMessage("{\"action\":\"embeddedClose\"}");
        // A message with only an action and no other arguments is enough to finish the activity.
        assertTrue(browser.isFinishing());
    }
}
