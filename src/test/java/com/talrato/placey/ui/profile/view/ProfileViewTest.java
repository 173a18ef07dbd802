/*
 * Tests ProfilePage and the ProfileView inside it, for the signed-in user's own profile and for
 * another user's, against a Backend made in setUp. setUp also signs "bo" up, so every test starts
 * signed in as bo. openProfile builds an activity of the given class, adds a HostPage, starts
 * ProfilePage with the profile parcelled under "data", then finds the ProfileView by walking the
 * fragment tree and each ProfilePage's views. It keeps that view in the shown field for later
 * checks. The tests cover which rows the ProfileAdapter starts with (header, about me, upgrade
 * card by UserPrefs level and session count), the message button on another user's header, and an
 * unblock broadcast for a different user.
 */
package com.talrato.placey.ui.profile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.service.Backend.await;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrato.placey.MainActivity;
import com.talrato.placey.R;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.PageHost.HostActivity;
import com.talrato.placey.ui.PageHost.HostPage;
import com.talrato.placey.ui.profile.ProfilePage;
import com.talrato.placey.ui.messsage.MessagePage;
import com.talrato.placey.ui.profile.adapter.ProfileAdapter;
import com.talrato.placey.ui.profile.following.FollowingPage;
import com.talrato.placey.ui.profile.vh.HeaderViewHolder;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.AccountApi;
import com.talrato.sdk.api.ProfileApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A profile (ProfilePage with its ProfileView), the own or another user's, opened from a page, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest {

    private Backend backend;
    private Context context;
    /**
     * The ProfileView found by the latest openProfile; it is null until a test opens a profile,
     * and each later open replaces it.
     */
    private ProfileView shown;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        context = RuntimeEnvironment.getApplication();
        assertNull(await(AccountApi.signUp(context, "fm_id", "bo", "N bo", "bo.uid", "bo@example.test", "pw-bo")));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Depth-first search of a view tree, answering the first ProfileView in child order, or null
     * if the tree has none.
     */
    private static ProfileView findProfileView(View view) {
        if (view instanceof ProfileView) return (ProfileView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProfileView found = findProfileView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Searches each fragment of fm: a ProfilePage with a view is searched view by view, and every
     * added fragment's child fragments are searched in turn, so a ProfilePage nested under other
     * pages is found. It answers null while none is there, which keeps waitFor polling.
     */
    private static ProfileView findProfileView(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ProfilePage && f.getView() != null) {
                ProfileView view = findProfileView(f.getView());
                if (view != null) return view;
            }
            // Only added fragments are descended into, since a fragment's child manager belongs to
            // its attached state.
            ProfileView nested = f.isAdded() ? findProfileView(f.getChildFragmentManager()) : null;
            if (nested != null) return nested;
        }
        return null;
    }

    /** Opens the profile from a root page of a new activity of the given type and answers its list, once it has its adapter. */
    private RecyclerView openProfile(Class<? extends FragmentActivity> type, UserProfile profile) throws InterruptedException {
        // setup() drives the activity through create, start and resume, so fragment transactions
        // can be committed on it.
        FragmentActivity activity = Robolectric.buildActivity(type).setup().get();
        HostPage host = new HostPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host, "host").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle args = new Bundle();
        // ProfilePage reads the profile to show from the "data" argument, parcelled with Parceler.
        args.putParcelable("data", Parcels.wrap(profile));
        host.startFragment(new ProfilePage(), args);

        ProfileView profileView = waitFor(() -> findProfileView(activity.getSupportFragmentManager()));
        shown = profileView;
        // The RecyclerView can exist before it has an adapter, so the list is answered only once
        // its adapter is a ProfileAdapter.
        return waitFor(() -> {
            RecyclerView rv = profileView.findViewById(R.id.recyclerView);
            return rv != null && rv.getAdapter() instanceof ProfileAdapter ? rv : null;
        });
    }

    /** Opens the signed-in user's own profile and answers the rows its list starts with. */
    private List<ProfileAdapter.ItemId> openOwnProfileRows() throws InterruptedException {
        // Opens the profile UserConfig holds for the signed-in user on a plain HostActivity.
        return ((ProfileAdapter) openProfile(HostActivity.class, UserConfig.getUserProfile()).getAdapter()).getItems();
    }

    /**
     * Session 2 at level 0 is not among the card's sessions (1, 4, 7...), so the header leads the
     * list and no upgrade card shows.
     */
    @Test
    public void theOwnProfileListsItsHeaderAndAboutMe() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(context);
        prefs.setUpgradeLevel(0);
        prefs.setSessionCount(2);

        List<ProfileAdapter.ItemId> rows = openOwnProfileRows();

        assertEquals(ProfileAdapter.ItemId.HEAD, rows.get(0));
        assertTrue(rows.contains(ProfileAdapter.ItemId.ABOUT_ME));
        assertFalse(rows.contains(ProfileAdapter.ItemId.UPGRADE));
    }

    @Test
    public void theUpgradeCardLeadsTheListOnTheSessionsOfItsLevel() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(context);
        // level 0: the first session and every third after it (1, 4, 7...)
        prefs.setUpgradeLevel(0);
        prefs.setSessionCount(4);
        List<ProfileAdapter.ItemId> rows = openOwnProfileRows();
        assertEquals(ProfileAdapter.ItemId.UPGRADE, rows.get(0));
        assertEquals(ProfileAdapter.ItemId.HEAD, rows.get(1));

        // level 1: sessions 3, 6, 9 but not 4
        prefs.setUpgradeLevel(1);
        prefs.setSessionCount(4);
        // Session 4 at level 1 is not in 3, 6, 9..., so no card; session 6 is, so the card leads.
        assertFalse(openOwnProfileRows().contains(ProfileAdapter.ItemId.UPGRADE));
        prefs.setSessionCount(6);
        assertEquals(ProfileAdapter.ItemId.UPGRADE, openOwnProfileRows().get(0));
    }

    @Test
    public void theMessageButtonOnSomeoneElsesProfileOpensTheChatWithThem() throws Exception {
        // cy signs up (the session moves to cy), then bo logs back in and views cy's profile, with cy among bo's suggestions.
        assertNull(await(AccountApi.signUp(context, "fm_id", "cy", "N cy", "cy.uid", "cy@example.test", "pw-cy")));
        // cy's id is read while cy is still the signed-in user.
        String cyId = UserConfig.getUser().id;
        assertNull(await(AccountApi.login(context, "fm_id", "bo", "pw-bo", "", false)));
        // Marks the login terms as accepted on the login info of the session just opened.
        UserConfig.getLoginInfo().setLoginTermsOk(true);
        // Looks cy up by uid; the checks below pin down that this is cy, not bo, and a public
        // account.
        UserProfile cy = await(ProfileApi.query("cy.uid"));
        assertEquals(cyId, cy.getUser().id);
        assertFalse(cy.getUser().isMe());
        assertFalse(cy.getUser().isPrivate());  // a public account: the message button shows

        // the chat page is started on MainActivity (MessagePage.open asks the activity to hide its main page)
        RecyclerView list = openProfile(MainActivity.class, cy);
        assertEquals("cy.uid", shown.getUser().uid);
        // Scans the list's attached rows for the header and answers its message button only once
        // it is visible, so waitFor polls until the header is bound.
        View message = waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof HeaderViewHolder) {
                    View button = holder.itemView.findViewById(R.id.messageView);
                    return button.getVisibility() == View.VISIBLE ? button : null;
                }
            }
            return null;
        });
        PageHost.idle(301);  // past the 300 ms in which a page start after the profile's is refused

        // performClick answers true only if a click listener ran.
        assertTrue(message.performClick());

        FragmentManager fm = shown.getProfilePage().requireActivity().getSupportFragmentManager();
        Fragment opened = waitFor(() -> {  // the chat opens 500 ms on; the followings list would open at once
            MessagePage chat = find(fm, MessagePage.class);
            return chat != null ? chat : find(fm, FollowingPage.class);
        });
        // The chat page must be what opened; the message shows which page opened instead.
        assertTrue("the message button opened " + opened.getClass().getSimpleName() + ", not the chat", opened instanceof MessagePage);
        assertNull("the message button also opened the followings list", find(fm, FollowingPage.class));
    }

    /**
     * An unblock broadcast for a user other than the one shown must leave the shown profile marked
     * blocked.
     */
    @Test
    public void unblockingSomeoneElseLeavesTheShownUserBlocked() throws Exception {
        // Opens the own profile only to set shown; the rows it answers are not needed.
        openOwnProfileRows();
        shown.setUserBlocked(true);
        User other = new User();
        other.id = "someone-else";
        LocalBroadcast.send(context, new Intent("ev.UserUnblock").putExtra("data", Parcels.wrap(other)));
        // Idling the main looper runs the work the broadcast posted, including the profile's
        // receiver, before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isUserBlocked());
    }
}
