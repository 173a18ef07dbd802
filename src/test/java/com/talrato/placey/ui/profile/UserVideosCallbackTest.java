/*
 * Tests how ProfilePageNew receives another user's posts through UserVideosCallback. In the first
 * test bob publishes two posts, then ann opens his profile by uid. It waits until page.posts holds
 * both, opens the second one, and checks that the post page gets the same ids in the same order.
 * The second test hands a page of posts to a callback whose page is not attached and checks that
 * the posts are still appended.
 */
package com.talrato.placey.ui.profile;

import static org.junit.Assert.assertEquals;
import static com.talrato.placey.ui.PageHost.find;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.sdk.UserConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Another user's videos on the profile page: the page's load of the user's posts hands each page to
 * UserVideosCallback, which fills the list a tapped video opens from; tapping a video opens the post
 * page on those posts.
 */
@RunWith(RobolectricTestRunner.class)
public class UserVideosCallbackTest {

    /**
     * The local server, created in setUp and stopped in tearDown.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        PageHost.close();
        backend.stop();
    }

    /**
     * Publishes a post with a 12-second duration as whoever is signed in, and returns the post_id
     * the server assigns.
     */
    private static String publish(String description) throws Exception {
        return Backend.send("post/publish", new JSONObject().put("post", new JSONObject()
                .put("description", description).put("duration", 12))).getString("post_id");
    }

    /**
     * Keeps the order of the list, so two id lists compare equal only when both contents and order
     * match.
     */
    private static List<String> ids(List<Post> posts) {
        List<String> ids = new ArrayList<>();
        for (Post p : posts) ids.add(p.id);
        return ids;
    }

    @Test
    public void theProfileOpensTheUsersVideosItLoaded() throws Exception {
        // Bob signs in before publishing, so both posts and the about text belong to him.
        Backend.signIn("bob", "bob.uid");
        Backend.send("profile/update_profile", new JSONObject().put("profile",
                new JSONObject().put("public_info", new JSONObject().put("about", "films the harbour"))));
        String first = publish("first clip");
        // Keeps the two publish times apart.
        Thread.sleep(5);
        String second = publish("second clip");
        PageHost.logIn("ann", "ann.uid");
        // Login terms are marked accepted before any page opens.
        UserConfig.INSTANCE.getLoginInfo().setLoginTermsOk(true);

        PageHost host = PageHost.open();
        ProfilePageNew.openByUid(host.host, "bob.uid", "", "", "");
        ProfilePageNew page = host.page(ProfilePageNew.class);

        // The posts arrive asynchronously through the callback; both must be in before the next
        // check.
        PageHost.waitUntil(() -> page.posts.size() == 2);
        List<String> loaded = ids(page.posts);
        assertEquals(2, loaded.size());
        org.junit.Assert.assertTrue(loaded.contains(first) && loaded.contains(second));

        // Opens the post at index 1, the second loaded post.
        page.openPostAt(1);
        PageHost.waitUntil(() -> page.getPostPage() != null && page.getPostPage().posts.size() == 2);
        // The post page works on the very list the profile loaded, in the same order, not just on
        // the tapped post.
        assertEquals(loaded, ids(page.getPostPage().posts));
    }

    @Test
    public void aPageOfVideosArrivingAfterTheProfileClosedIsKeptWithoutACrash() {
        // The page has no view and is not attached to any activity.
        ProfilePageNew page = new ProfilePageNew();  // not (or no longer) attached
        Post post = new Post();
        post.id = "p1";
        // The callback is given a one-post list and an empty string as the second element of the
        // pair.
        new UserVideosCallback(page, null, true).onCompleted(new kotlin.Pair<>(java.util.Collections.singletonList(post), ""));
        // The post is appended to page.posts even though the page is detached.
        assertEquals(java.util.Collections.singletonList("p1"), ids(page.posts));
    }
}
