/*
 * Signs a user in on a fresh Backend, seeds one badge for them, opens BadgesPage through PageHost
 * and follows a cell to BadgeDetailPage. Two more tests open a page, recreate the screen and check
 * that the rebuilt page still shows the badge. tearDown closes PageHost before stopping the
 * backend.
 */
package com.talrato.placey.ui.badge;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.backend.Seed;
import com.talrato.placey.R;
import com.talrato.placey.model.Badge;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The badges the server awarded a user (BadgesPage.show), and one badge opened from the grid. */
@RunWith(RobolectricTestRunner.class)
public class BadgesPageTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }
    @After public void tearDown() { PageHost.close(); backend.stop(); }

    @Test
    public void anAwardedBadgeIsListedAndOpensItsDetail() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        // The seeded badge comes back on screen as name "Explorer", description "Visited 10
        // places" and level 2, which the assertions below read.
        Seed.badge(backend.server, ann, "{bgeId:'explorer',bt:'Explorer',s:'Visited 10 places',l:2,c:12,t:{min:10,max:30}}");
        PageHost host = PageHost.open();

        com.talrato.placey.model.User user = new com.talrato.placey.model.User();  // the profile's user, as a profile page holds it
        user.id = ann;
        user.uid = "ann.uid";
        // Only id and uid are set on the user handed to the page.
        BadgesPage.Companion.show(host.host, user);

        BadgesPage page = host.page(BadgesPage.class);
        TextView name = PageHost.text(page.requireView(), "Explorer");
        View cell = name;
        while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
        TextView level = cell.findViewById(R.id.levelTextView);
        // The level is shown through the badge_level string with "2" filled in.
        assertEquals(page.getString(R.string.badge_level, "2"), level.getText().toString());
        // Tapping the cell opens the badge's detail page.
        cell.performClick();

        BadgeDetailPage detail = host.page(BadgeDetailPage.class);
        assertEquals("Visited 10 places", ((TextView) detail.requireView().findViewById(R.id.descriptionTextView)).getText().toString());
    }

    @Test
    public void anOpenedBadgeStillShowsItsTextAfterTheScreenIsRecreated() throws Exception {
        // A Badge built directly, with nothing seeded on a server, opens the detail page before
        // the recreation.
        ActivityController<PageHost.HostActivity> screen = PageHost.recreatedAfterOpening(BadgeDetailPage.class,
                root -> BadgeDetailPage.show(root, new Badge("explorer", "Explorer", "Visited 10 places", 2, 12, new Badge.Range())));

        BadgeDetailPage detail = PageHost.waitFor(() -> PageHost.find(screen.get().getSupportFragmentManager(), BadgeDetailPage.class));
        assertEquals("Visited 10 places", ((TextView) detail.requireView().findViewById(R.id.descriptionTextView)).getText().toString());
        screen.pause().stop().destroy();
    }

    @Test
    public void theBadgesPageStillListsTheBadgesAfterTheScreenIsRecreated() throws Exception {
        String ann = Backend.signIn("ann", "ann.uid");
        Seed.badge(backend.server, ann, "{bgeId:'explorer',bt:'Explorer',s:'Visited 10 places',l:2,c:12,t:{min:10,max:30}}");
        com.talrato.placey.model.User user = new com.talrato.placey.model.User();
        user.id = ann;
        user.uid = "ann.uid";

        ActivityController<PageHost.HostActivity> screen = PageHost.recreatedAfterOpening(BadgesPage.class, root -> BadgesPage.Companion.show(root, user));

        // waitFor, because the rebuilt page appears only after the recreation.
        BadgesPage page = PageHost.waitFor(() -> PageHost.find(screen.get().getSupportFragmentManager(), BadgesPage.class));
        RecyclerView grid = page.requireView().findViewById(R.id.recyclerView);
        // Items may be null, so each is checked before its name is read; the wait ends once
        // Explorer is listed again.
        PageHost.waitUntil(() -> ((BadgesPage.BadgeAdapter) grid.getAdapter()).getItems().stream().anyMatch(b -> b != null && "Explorer".equals(b.getName())));
        // This test owns the recreated screen and destroys it.
        screen.pause().stop().destroy();
    }
}
