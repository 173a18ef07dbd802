/*
 * Checks FloatingActionMenu with two plain item views and a FloatingActionButton added last. The
 * items start invisible, and clicking the fab shows them and reports "open". Clicking an item
 * reports "closed" before the item's click and hides the items again, while the fab stays visible.
 * The state listener and the click listener write to one list, so their relative order is checked
 * too.
 */
package com.talrato.placey.widget.fab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingActionMenuTest {

    @After
    public void releaseLocks() {
        com.talrato.placey.service.Backend.releaseLocks();  // the click locks reopen for the next test
    }

    @Test
    public void fabOpensTheMenuAndAnItemPickClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the FloatingActionButton is created, because that view needs a
        // MaterialComponents theme.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        FloatingActionMenu menu = new FloatingActionMenu(activity);
        View share = new View(activity);
        View report = new View(activity);
        FloatingActionButton fab = new FloatingActionButton(activity);
        menu.addView(share);
        menu.addView(report);
        // Added last, the fab is the child the test expects to toggle the menu, with the views
        // before it acting as items.
        menu.addView(fab);
        List<String> events = new ArrayList<>();
        menu.setOnStateChangeListener((f, expanded) -> events.add(expanded ? "open" : "closed"));
        // The listener receives the picked item view, which the "share" entry confirms.
        menu.setOnFabClickListener(v -> events.add(v == share ? "share" : "other"));
        activity.setContentView(menu);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, share.getVisibility());
        fab.performClick();
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(List.of("open"), events);

        share.performClick();
        // 400 ms lets the closing finish before visibilities are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("open", "closed", "share"), events);
        assertEquals(View.INVISIBLE, share.getVisibility());
        assertEquals(View.INVISIBLE, report.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
