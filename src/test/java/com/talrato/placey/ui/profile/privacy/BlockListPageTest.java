package com.talrato.placey.ui.profile.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.R;
import com.talrato.placey.base.LayerFragment;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.user.User;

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

    public static class HostActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    public static class HostPage extends LayerFragment {
        public HostPage() {
            super(R.layout.hashtag_page, true);
            isHostFragment(true);  // a root page, as the app's tab roots are: it holds the pages it starts
        }
    }

    @After
    public void tearDown() {
        com.talrato.placey.service.Backend.releaseLocks();
    }

    private static BlockListPage findPage(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof BlockListPage && f.getView() != null) return (BlockListPage) f;
            BlockListPage nested = f.isAdded() ? findPage(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    private static User user(String id, String uid) {
        return new User(id, "N " + uid, uid);
    }

    @Test
    public void anUnblockedUserLeavesTheList() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        BlockListPage.show(host, Arrays.asList(user("u1", "ann.uid"), user("u2", "bob.uid")));
        shadowOf(Looper.getMainLooper()).idle();
        BlockListPage page = findPage(activity.getSupportFragmentManager());
        assertNotNull(page);
        RecyclerView list = page.requireView().findViewById(R.id.blockListView);
        assertEquals(2, list.getAdapter().getItemCount());

        LocalBroadcast.send(activity, new Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(user("u1", "ann.uid"))));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("u2", ((com.talrato.placey.ui.common.UserAdapter) list.getAdapter()).getItem(0).id);
    }
}
