/*
 * Checks through Robolectric how BrowserActivity.Companion.launchUrl routes a url. A page on an
 * outside host leaves as a plain ACTION_VIEW intent, while a page on the app's own host starts
 * BrowserActivity. The tests then build that browser from the recorded intent, take its WebView
 * from the window's views, and call the WebView's client directly as the page's navigations would.
 * The Backend's click locks are released after each test.
 */
package com.talrato.placey.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** The in-app browser (BrowserActivity.launchUrl): own hosts open inside, others outside; the oauth callback returns its url. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @After public void tearDown() { Backend.releaseLocks(); }

    @Test
    public void anOwnPageOpensInsideAndItsOauthCallbackReturnsTheUrl() {
        // HostActivity is only the caller here; its shadow records the intents launchUrl starts,
        // and the asserts read them from that record.
        Activity caller = Robolectric.buildActivity(PageHost.HostActivity.class).setup().get();
        // The first intent recorded for this outside url must carry ACTION_VIEW rather than name
        // BrowserActivity.
        BrowserActivity.Companion.launchUrl(caller, "https://example.test/help", "", 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(caller).getNextStartedActivity().getAction());

        // With request code 1023 the launch goes through startActivityForResult, so its intent is
        // read from the for-result queue instead of the plain one.
        BrowserActivity.Companion.launchUrl(caller, "https://lorvilio.co/connect", "Connect", 1023);
        Intent opened = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());

        // Building the browser from the exact intent launchUrl made shows that its extras alone
        // are enough to load the requested url.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
        // The filter accepts any view, so the first WebView found under the decor view is the one
        // checked.
        WebView web = PageHost.findView(browser.getWindow().getDecorView(), WebView.class, v -> true);
        assertEquals("https://lorvilio.co/connect", shadowOf(web).getLastLoadedUrl());
        // Passing the oauth url to the string overload must finish the browser with RESULT_OK and
        // put the whole url, query included, in the "url" extra.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://lorvilio/done?code=42");

        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("oauth://lorvilio/done?code=42", shadowOf(browser).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void aMailLinkOnADeviceWithNoMailAppLeavesThePageOpen() {
        Activity caller = Robolectric.buildActivity(PageHost.HostActivity.class).setup().get();
        // Request code 0 here, so the browser's intent comes from the plain started queue rather
        // than the for-result one.
        BrowserActivity.Companion.launchUrl(caller, "https://lorvilio.co/contact", "Contact", 0);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView web = PageHost.findView(browser.getWindow().getDecorView(), WebView.class, v -> true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the mailto launch fails as it would on such a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // no app answers mailto
        // A hand-built request for a main-frame GET with a user gesture lets the newer overload be
        // called. Only getUrl carries the address that matters.
        WebResourceRequest mail = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("mailto:help@lorvilio.co"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        // Both overloads must return true, so the WebView never tries to load mailto itself, and
        // the failed launch must leave the browser open.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, mail));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@lorvilio.co"));
        assertFalse(browser.isFinishing());
    }
}
