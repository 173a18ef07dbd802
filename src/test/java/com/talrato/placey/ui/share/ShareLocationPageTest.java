/*
 * Opens ShareLocationPage for a GeoInfo through PageHost, checks that the place name is in the
 * page's view, then clicks a share target and reads the chooser the page started. The SEND intent
 * wrapped in the chooser carries link text built from the place id ("g-7" gives "geo-p/g-7.jpg")
 * and a subject built from the place name.
 */
package com.talrato.placey.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Sharing a place: the page names the place and sends its link text to the picked app. */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationPageTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();  // the page's avatar banner is asked of the backend replacement
    }

    @After
    public void tearDown() {
        // The page is closed through PageHost before the Backend it talks to is stopped.
        PageHost.close();
        backend.stop();
    }

    @Test
    public void showsThePlaceAndSharesItsText() throws Exception {
        PageHost host = PageHost.open();
        GeoInfo geoInfo = new GeoInfo();
        geoInfo.place.id = "g-7";
        geoInfo.place.name = "Blue Harbour";
        ShareLocationPage.launch(host.host, geoInfo);
        ShareLocationPage page = host.page(ShareLocationPage.class);

        PageHost.text(page.getView(), "Blue Harbour");  // the info row holds the place's name

        // The target has an empty package string, the case that goes through the chooser rather
        // than straight to one app.
        page.onShareItemClick(new SharePage.ShareItem(2, 0, "More", ""));
        ShadowActivity shadow = shadowOf(host.activity);
        // The page may start the activity later, so the test waits for it rather than reading it
        // once.
        Intent chooser = PageHost.waitFor(shadow::getNextStartedActivity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT, so the text and subject are read
        // from there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals("geo-p/g-7.jpg", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share out location Blue Harbour", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
