/*
 * Logs a user in through PageHost against a local Backend and opens EngineeringPage as a fragment.
 * The test checks that the page shows the id logIn returned. It also checks that the update-device
 * button makes the server record a device for that user, and that flipping the god mode checkbox
 * is written straight to UserPrefs.
 */
package com.talrato.placey.ui.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engineering page (opened as the profile's more-functions page opens it): the user's id, device update, god mode. */
@RunWith(RobolectricTestRunner.class)
public class EngineeringPageTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    @Test
    public void showsTheUserAndSendsTheDeviceAndKeepsGodMode() throws Exception {
        String ann = PageHost.logIn("ann", "ann.uid");
        PageHost host = PageHost.open();

        host.host.startFragment(new EngineeringPage());

        EngineeringPage page = host.page(EngineeringPage.class);
        assertEquals(ann, ((TextView) page.requireView().findViewById(R.id.engineering_textview_userid)).getText().toString());
        page.requireView().findViewById(R.id.engineering_button_update_device).performClick();
        // waitFor keeps polling while the lambda returns null, so false is turned into null to
        // mean not yet.
        PageHost.waitFor(() -> Seed.hasDevice(backend.server, ann) ? true : null);
        CheckBox godMode = page.requireView().findViewById(R.id.engineering_checkbox_god_mode);
        // Flipping from whatever state the box starts in tests the write in either direction
        // without relying on the stored default.
        godMode.setChecked(!godMode.isChecked());
        assertEquals(godMode.isChecked(), UserPrefs.getInstance(RuntimeEnvironment.getApplication()).isGodMode());
    }
}
