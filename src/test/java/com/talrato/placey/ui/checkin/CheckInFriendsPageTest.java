/*
 * Tests CheckInFriendsPage with real follow data from a local Backend. Users sign in and publish
 * at places p1 and p2. The viewing user logs in through the app's own login and follows one of
 * them, and the page is opened for place p1. The tests check that only followed users who posted
 * at that place are listed, that a row leads to the friend's profile and the preview leads to that
 * friend's post there, and that the list survives an activity recreation.
 */
package com.talrato.placey.ui.checkin;

import static com.talrato.placey.ui.PageHost.find;
import static com.talrato.placey.ui.PageHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.talrato.placey.R;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostListPage;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.sdk.UserConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends-were-here page (CheckInFriendsPage.start) lists the followed users who posted at the place; a row opens that friend's profile. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFriendsPageTest {

    private Backend backend;

    @Before public void setUp() throws Exception { backend = new Backend(); }

    @After public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes as the last signed-in user at the given place id and returns the new post's id.
     * The place name comes from the id: p1 gives Place p1.
     */
    private static String publishAt(String placeId, String description) throws Exception {
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", 25.03).put("x", 121.56);
        JSONObject post = new JSONObject().put("desc", description).put("geo", new JSONObject().put("poi", poi));
        return Backend.send("post/publish", new JSONObject().put("post", post)).getString("post_id");
    }

    @Test
    public void theFollowedUsersWhoPostedHereAreListedAndARowOpensTheProfile() throws Exception {
        // signIn returns the user's id, which the follow request and the profile check below
        // compare against.
        String bob = Backend.signIn("bob", "bob.uid");
        publishAt("p1", "at the pier");
        publishAt("p2", "elsewhere");
        // cat also posts at p1 but is never followed, so the list must stay at one row.
        Backend.signIn("cat", "cat.uid");
        publishAt("p1", "not followed");
        PageHost.logIn("ann", "ann.uid");  // the app's own login: the profile page opens for a logged-in user
        UserConfig.INSTANCE.getLoginInfo().setLoginTermsOk(true);
        // The follow is sent after ann's login, which makes bob a user the viewer follows.
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));

        PageHost host = PageHost.open();  // a layer activity: the profile opens on its top layer
        Place place = new Place();
        place.id = "p1";
        CheckInFriendsPage.start(host.host, place);
        CheckInFriendsPage page = host.page(CheckInFriendsPage.class);

        // The row is found by bob's uid text. Its parent is the row view that takes the click
        // below.
        View row = PageHost.text(page.requireView(), "bob.uid");
        androidx.recyclerview.widget.RecyclerView list = page.requireView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        ((View) row.getParent()).performClick();  // the row opens the friend's profile

        // The lambda returns a profile only once its user id matches bob's, so the wait ends on
        // bob's profile and not on just any ProfilePageNew.
        ProfilePageNew profile = waitFor(() -> {
            ProfilePageNew p = find(host.activity.getSupportFragmentManager(), ProfilePageNew.class);
            return p != null && bob.equals(p.getUser().id) ? p : null;
        });
        assertEquals("bob.uid", profile.getUser().uid);
    }

    @Test
    public void aFriendsPreviewOpensTheirPostsAtThePlaceInThePostViewer() throws Exception {
        String bob = Backend.signIn("bob", "bob.uid");
        // Only the p1 post's id is kept: the viewer must show this post and not bob's post at p2.
        String pier = publishAt("p1", "at the pier");
        publishAt("p2", "elsewhere");
        PageHost.logIn("ann", "ann.uid");
        UserConfig.INSTANCE.getLoginInfo().setLoginTermsOk(true);
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));

        PageHost host = PageHost.open();
        Place place = new Place();
        place.id = "p1";
        CheckInFriendsPage.start(host.host, place);
        CheckInFriendsPage page = host.page(CheckInFriendsPage.class);
        // The preview image is there only after the friends have loaded, so the click waits for
        // it.
        waitFor(() -> page.requireView().findViewById(R.id.previewImageView));

        page.requireView().findViewById(R.id.previewImageView).performClick();

        // the viewer starts with no posts and asks its loader for them (it once called itself for ever instead)
        PostListPage<?> viewer = waitFor(() -> {
            PostListPage<?> p = find(host.activity.getSupportFragmentManager(), PostListPage.class);
            return p != null && !p.posts.isEmpty() ? p : null;
        });
        // Exactly one post, because bob's post at p2 belongs to another place.
        assertEquals(1, viewer.posts.size());
        assertEquals(pier, viewer.posts.get(0).id);
    }

    @Test
    public void afterTheScreenIsRecreatedThePageStillListsTheFriends() throws Exception {
        String bob = Backend.signIn("bob", "bob.uid");
        publishAt("p1", "at the pier");
        PageHost.logIn("ann", "ann.uid");
        Backend.send("follow/follow", new JSONObject().put("user_id", bob));
        // The controller is kept because recreate and the final teardown both need it.
        org.robolectric.android.controller.ActivityController<PageHost.HostActivity> screen =
                org.robolectric.Robolectric.buildActivity(PageHost.HostActivity.class).setup();
        PageHost.HostPage root = new PageHost.HostPage();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, root, "host").commitNow();
        PageHost.idle(301);
        Place place = new Place();
        place.id = "p1";
        CheckInFriendsPage.start(root, place);
        waitFor(() -> find(screen.get().getSupportFragmentManager(), CheckInFriendsPage.class));
        PageHost.idle(301);

        screen.recreate();  // a rotation

        // The page from before recreate is gone, so the page and its adapter are looked up again
        // in the new fragment manager.
        CheckInFriendsPage page = waitFor(() -> find(screen.get().getSupportFragmentManager(), CheckInFriendsPage.class));
        CheckInFriendsPage.FriendsAdapter friends = (CheckInFriendsPage.FriendsAdapter)
                ((androidx.recyclerview.widget.RecyclerView) page.requireView().findViewById(R.id.recyclerView)).getAdapter();
        // The count is polled because the restored page's list fills after the page comes back.
        PageHost.waitUntil(() -> friends.getItemCount() == 1);
        assertEquals("bob.uid", friends.getItem(0).getUser().uid);
        screen.pause().stop().destroy();
    }
}
