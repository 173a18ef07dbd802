/*
 * Robolectric tests for the map's location button. As the assertions pair them, mode 2 shows the
 * "gps missing" icon, mode 1 the "global" icon and mode 0 the "gps fixed" icon. A click reports
 * the current mode to the listener. LocationButtonModeSetter moves a selected button to mode 1.
 * While the button is unselected, setMode accepts only 2.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.talrato.placey.R;
import com.talrato.placey.map.widget.MyLocationButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLocationButtonTest {

    /**
     * Returns the resource id the icon's drawable was created from, read through Robolectric's
     * shadow, so icons are compared as resource ids.
     */
    private static int iconOf(MyLocationButton button) {
        ImageView icon = button.findViewById(R.id.locationImageView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void clickReportsTheModeAndSelectedButtonFollowsTheModeSetter() {
        MyLocationButton button = new MyLocationButton(RuntimeEnvironment.getApplication());
        List<Integer> clicks = new ArrayList<>();
        button.setOnButtonClickListener((b, mode) -> clicks.add(mode));
        // A new button starts at mode 2, the "missing" state.
        assertEquals(2, button.getMode());
        assertEquals(R.drawable.icon_home_gps_missing, iconOf(button));

        button.setSelected(true);
        // The setter is called directly rather than posted, so its effect can be checked on the
        // next line.
        new LocationButtonModeSetter(button).run();
        assertEquals(1, button.getMode());
        assertEquals(R.drawable.icon_home_global, iconOf(button));

        button.performClick();
        assertEquals(List.of(1), clicks);
    }

    @Test
    public void unselectedButtonOnlyFallsBackToMissing() {
        MyLocationButton button = new MyLocationButton(RuntimeEnvironment.getApplication());
        // Unselected at "missing": nothing else is taken.
        button.setMode(0);
        assertEquals(2, button.getMode());

        button.setSelected(true);
        button.setMode(0);
        assertEquals(R.drawable.icon_home_gps_fixed, iconOf(button));
        button.setSelected(false);

        // Unselected: another mode is refused, "missing" is taken.
        button.setMode(1);
        // The mode stays 0, the value set while the button was selected, because setMode(1) is
        // refused.
        assertEquals(0, button.getMode());
        button.setMode(2);
        assertEquals(2, button.getMode());
        assertEquals(R.drawable.icon_home_gps_missing, iconOf(button));
    }
}
