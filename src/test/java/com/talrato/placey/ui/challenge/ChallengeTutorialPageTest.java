/*
 * Opens the challenge tutorial page in a PageHost and checks the picture's layout size against the
 * screen width; no backend is started, so teardown only releases the backend's locks.
 */
package com.talrato.placey.ui.challenge;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.talrato.placey.R;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.util.DisplayUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The challenge help page (ChallengeTutorialPage.open, from the challenge posts menu) shows its picture at screen width. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTutorialPageTest {

    @After public void tearDown() { Backend.releaseLocks(); }

    @Test
    public void theTutorialPictureFillsTheWidthAtItsRatio() throws Exception {
        PageHost host = PageHost.open();

        ChallengeTutorialPage.open(host.host);

        ChallengeTutorialPage page = host.page(ChallengeTutorialPage.class);
        View picture = page.requireView().findViewById(R.id.tutorial_image);
        assertEquals(DisplayUtils.getScreenWidth(), picture.getLayoutParams().width);
        // Multiplying before dividing keeps integer precision: a width of 1080 gives 1080 * 270 /
        // 360 = 810 for the height.
        assertEquals(DisplayUtils.getScreenWidth() * 270 / 360, picture.getLayoutParams().height);
    }
}
