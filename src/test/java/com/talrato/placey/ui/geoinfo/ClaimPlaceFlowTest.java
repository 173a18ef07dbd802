/*
 * Covers the first steps of claiming a place. ClaimPlaceTutorialActivity is built from its
 * createIntent with a GeoInfo, and its finish button must start ClaimPlaceActivity with the same
 * place as JSON in the "data" extra. It must also mark the tutorial done in UserPrefs and finish.
 * Other tests check that back leaves without starting anything, and that an unreadable or absent
 * "data" extra gives no place or closes the wizard. The last test checks that the wizard opens on
 * its upgrade step for a logged-in user against a local Backend.
 */
package com.talrato.placey.ui.geoinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.poi.GeoInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The claim flow's first step: the tutorial, opened through its own createIntent, hands the place to the claim wizard. */
@RunWith(RobolectricTestRunner.class)
public class ClaimPlaceFlowTest {

    /**
     * Only the id and name are set. The constructor must already create place, since its fields
     * are written straight away.
     */
    private static GeoInfo place(String id, String name) {
        GeoInfo geo = new GeoInfo();
        geo.place.id = id;
        geo.place.name = name;
        return geo;
    }

    /**
     * setup takes the tutorial through create, start and resume, so its views exist when the test
     * reads them.
     */
    private static ClaimPlaceTutorialActivity openTutorial(GeoInfo geo) {
        Intent intent = ClaimPlaceTutorialActivity.createIntent(RuntimeEnvironment.getApplication(), geo);
        ActivityController<ClaimPlaceTutorialActivity> controller = Robolectric.buildActivity(ClaimPlaceTutorialActivity.class, intent);
        return controller.setup().get();
    }

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void finishingTheTutorialOpensTheClaimWizardForThatPlace() throws Exception {
        ClaimPlaceTutorialActivity tutorial = openTutorial(place("p-42", "Corner Cafe"));

        assertEquals("p-42", tutorial.getGeoInfo().place.id);
        View finish = tutorial.findViewById(R.id.tutorial_finish_button);
        ((ViewPager) tutorial.findViewById(R.id.tutorial_gallery)).setCurrentItem(2, false);
        // The main looper is advanced 600 ms so work delayed after the page change runs before the
        // finish button's visibility is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();

        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ClaimPlaceActivity.class.getName(), next.getComponent().getClassName());
        // The extra is a JSON string; parsing it back shows the id and name survive the trip.
        GeoInfo handed = GeoInfo.parse(new JSONObject(next.getStringExtra("data")));
        assertEquals("p-42", handed.place.id);
        assertEquals("Corner Cafe", handed.place.name);
        assertTrue(UserPrefs.getInstance(tutorial).isClaimTutorialDone());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void backLeavesTheTutorialWithoutStartingTheClaim() {
        ClaimPlaceTutorialActivity tutorial = openTutorial(place("p-7", "Kiosk"));

        tutorial.findViewById(R.id.back_button).performClick();

        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aDamagedPlaceExtraGivesNoPlace() {
        // Built by hand rather than through createIntent, so the extra can hold text that is not
        // JSON.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimPlaceTutorialActivity.class)
                .putExtra("data", "{not json");
        ClaimPlaceTutorialActivity tutorial = Robolectric.buildActivity(ClaimPlaceTutorialActivity.class, intent).setup().get();

        // Unreadable data must leave getGeoInfo null instead of failing the launch.
        assertNull(tutorial.getGeoInfo());
    }

    @Test
    public void theClaimWizardClosesWithoutAPlace() {
        Intent damaged = new Intent(RuntimeEnvironment.getApplication(), ClaimPlaceActivity.class).putExtra("data", "{not json");
        // Only create runs, so the wizard must decide to finish in onCreate, both for broken data
        // and for no extra at all.
        assertTrue(Robolectric.buildActivity(ClaimPlaceActivity.class, damaged).create().get().isFinishing());
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), ClaimPlaceActivity.class);
        assertTrue(Robolectric.buildActivity(ClaimPlaceActivity.class, missing).create().get().isFinishing());
    }

    @Test
    public void theClaimWizardOpensOnItsFirstStepAndLogsIt() throws Exception {
        // Only this test needs a server; the try/finally stops it even when an assertion fails.
        com.talrato.placey.service.Backend backend = new com.talrato.placey.service.Backend();
        try {
            com.talrato.placey.ui.PageHost.logIn("amy", "amy.uid");
            Intent intent = ClaimPlaceActivity.createIntent(RuntimeEnvironment.getApplication(), place("p-42", "Corner Cafe"));
            ClaimPlaceActivity wizard = Robolectric.buildActivity(ClaimPlaceActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, wizard.findViewById(R.id.upgrade_view).getVisibility());
            // Opening the wizard must report its first step to Analytics as the current screen.
            assertEquals("Claim_UpgradeAccount", com.talrato.placey.util.Analytics.getCurrentScreen());
        } finally {
            backend.stop();
        }
    }
}
