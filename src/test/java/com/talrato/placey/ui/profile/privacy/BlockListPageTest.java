/*
 * Builds a HostActivity with a committed HostPage by hand, shows BlockListPage with two users,
 * then sends an "ev.UserUnblock" local broadcast for one of them. It checks that the list's
 * adapter drops from 2 items to 1, and that the item left has id "u2".
 */
package com.talrato.placey.ui.profile.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.user.User;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The blocked-users list: a user unblocked anywhere ("ev.UserUnblock") leaves the list, the others stay. */
@RunWith(RobolectricTestRunner.class)
public class BlockListPageTest {

    @After
    public void tearDown() {
        // Runs Backend.releaseLocks after the test, even though no Backend is created here.
        com.talrato.placey.service.Backend.releaseLocks();
    }

    private static User user(String id, String uid) {
        // Display name is "N " plus the uid; for example, uid "ann.uid" gives "N ann.uid".
        return new User(id, "N " + uid, uid);
    }

    @Test
    public void anUnblockedUserLeavesTheList() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        // commitNow plus the idle that follows ensure the host page is attached before
        // BlockListPage.show uses it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        BlockListPage.show(host, Arrays.asList(user("u1", "ann.uid"), user("u2", "bob.uid")));
        // Idling lets the shown page reach the fragment manager, so find returns it.
        shadowOf(Looper.getMainLooper()).idle();
        BlockListPage page = find(activity.getSupportFragmentManager(), BlockListPage.class);
        assertNotNull(page);
        RecyclerView list = page.requireView().findViewById(R.id.blockListView);
        assertEquals(2, list.getAdapter().getItemCount());

        // The broadcast carries a new User with the same id and uid, not the object in the list,
        // so removal does not depend on it being the same instance.
        LocalBroadcast.send(activity, new Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user("u1", "ann.uid"))));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the unblocked user is removed: 2 items become 1.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("u2", ((com.talrato.placey.ui.common.UserAdapter) list.getAdapter()).getItem(0).id);
    }
}
