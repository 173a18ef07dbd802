/*
 * Shows that ShareProfilePage sends a profile's link text, built from the user id ("u-ann" gives
 * "pfl-p/u-ann.jpg"). Both tests start from annsProfile. The first test attaches a HostPage by
 * hand and opens the share page under it. It clicks a target without a package, which yields a
 * chooser wrapping ACTION_SEND, and then clicks one with a package, which yields an intent aimed
 * at that package. The second test lets PageHost open the page and recreate the screen, then reads
 * the share text from the page found afterwards.
 */
package com.talrato.placey.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talrato.placey.R;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Sharing a profile: the page's card and text go out to the picked app. */
@RunWith(RobolectricTestRunner.class)
public class ShareProfilePageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();  // the profile's picture is asked of the backend replacement
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Ann's profile, with a still headshot so no video is fetched. */
    private static UserProfile annsProfile() {
        User user = new User();
        user.id = "u-ann";
        user.uid = "ann.uid";
        user.setHType("0");
        UserProfile profile = new UserProfile();
        profile.setUser(user);
        return profile;
    }

    @Test
    public void pickingATargetSendsTheProfileLinkText() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        UserProfile profile = annsProfile();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher puts the page under host, so after the looper is idled the page is taken as
        // the first fragment of host's child fragment manager.
        ShareProfilePage.Launcher.open(host, profile);
        shadowOf(Looper.getMainLooper()).idle();
        ShareProfilePage page = (ShareProfilePage) host.getChildFragmentManager().getFragments().get(0);

        // a target with no package goes through the chooser
        page.onShareItemClick(new SharePage.ShareItem(2, 0, "More", ""));
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 100 rounds, advancing the main looper 50 ms each time (at most 5 s of looper
        // time), until a start is queued. peek leaves it queued for getNextStartedActivity below.
        for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Intent chooser = shadow.getNextStartedActivity();
        // If the loop ran out with nothing started, this message names the failure.
        assertNotNull("nothing was shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("pfl-p/u-ann.jpg", send.getStringExtra(Intent.EXTRA_TEXT));

        // a second pick reuses the prepared image and goes straight to the app
        page.onShareItemClick(new SharePage.ShareItem(2, 0, "Mail", "com.example.mail"));
        // A single idle instead of the polling loop, because with the image already prepared the
        // start is expected right after the click.
        shadowOf(Looper.getMainLooper()).idle();
        Intent direct = shadow.getNextStartedActivity();
        assertNotNull(direct);
        // A target with a package gives an intent aimed at that package rather than a chooser.
        assertEquals("com.example.mail", direct.getPackage());
        // Only the prefix is checked on this second send.
        assertTrue(direct.getStringExtra(Intent.EXTRA_TEXT).startsWith("pfl-p/"));
    }

    @Test
    public void theProfileIsStillSharedAfterTheScreenIsRecreated() throws Exception {
        UserProfile profile = annsProfile();
        // The page is opened through the same launcher, and the returned controller is for the
        // screen after recreation.
        ActivityController<HostActivity> screen = PageHost.recreatedAfterOpening(ShareProfilePage.class, host -> ShareProfilePage.Launcher.open(host, profile));
        // The page is looked up again in that screen's fragment manager, so the assertion reads
        // the instance that exists after recreation.
        ShareProfilePage page = PageHost.waitFor(() -> PageHost.find(screen.get().getSupportFragmentManager(), ShareProfilePage.class));
        assertEquals("pfl-p/u-ann.jpg", page.getShareText());
        // Pauses, stops and destroys the screen this test made, in that order.
        screen.pause().stop().destroy();
    }
}
