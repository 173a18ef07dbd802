/*
 * Tests ShowroomPostsLoader against Backend. Each test builds a collection as a signed-in user,
 * opens a post page on the collection's first posts through FeedUtils.openUserFeed, and then calls
 * the loader directly with a Pagination and a callback that records each list of posts it
 * delivers. The first test checks that a page past the collection's end comes back empty with no
 * alert dialog. The second checks that three posts arrive over two calls with a page size of 2, in
 * the order the test expects. A single Pagination object is passed to successive calls and carries
 * the cursor between them.
 */
package com.talrato.placey.ui.post;

import static com.talrato.placey.service.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.UserGeo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.util.FeedUtils;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.PostApi;
import com.talrato.sdk.api.ShowroomApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ShowroomPostsLoader, the loader of a collection's posts in the post page (PostCubePresenters.openWithShowroomInfos): pages on with the collection's cursor and reports to the page. */
@RunWith(RobolectricTestRunner.class)
public class ShowroomPostsLoaderTest {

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
     * Publishes at place p1 and returns only the new post's id.
     */
    private static String publish(String description) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", "p1").put("name", "Place p1").put("y", 25.03).put("x", 121.56);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", description).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        return id;
    }

    /** The post page opened on these posts, once it shows one of them. */
    private static PostFeedPage<?> openPostPage(List<Post> posts) throws Exception {
        PageHost h = PageHost.open();
        FeedUtils.openUserFeed(h.host, posts, new UserGeo());
        // Waits until the page is found, has a current post and reports a true user-visible hint,
        // so the loader is handed a page that is showing.
        return PageHost.waitFor(() -> {
            PostFeedPage<?> p = PageHost.find(h.activity.getSupportFragmentManager(), PostFeedPage.class);
            return p != null && p.getCurrentPost() != null && p.getUserVisibleHint() ? p : null;
        });
    }

    @Test
    public void pagingPastTheLastPostOfACollectionShowsNoFeedNotFound() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        String pier = publish("pier at dusk");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        assertTrue(await(ShowroomApi.addPostToShowroom(srmId, pier, "p1")));
        // The collection's info as the server reports it; the loader is given this object below.
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);

        // the collection's first page, shown in the post page; its cursor is past the only post
        Pagination<String> pagination = Pagination.create(30);
        // This same pagination is handed to the loader next, so the loader continues from where
        // this first page left the cursor.
        List<Post> firstPage = await(ShowroomApi.getShowroomPosts(UserConfig.getUserId(), srmId, info.type, pagination));
        PostFeedPage<?> page = openPostPage(firstPage);
        assertEquals(pier, page.getCurrentPost().id);

        // the next page, loaded as the showroom cube's pages load theirs, comes back empty
        List<List<Post>> next = new ArrayList<>();
        // The loader is a Kotlin object called through invoke. The callback must return
        // Unit.INSTANCE, because Java has to return the value of a Kotlin Unit function
        // explicitly.
        ShowroomPostsLoader.INSTANCE.invoke(page, info, pagination, posts -> {
            next.add(posts);
            return kotlin.Unit.INSTANCE;
        });
        // Waits for the first delivered list; it must be empty because the collection's only post
        // was already on the first page.
        assertTrue(PageHost.waitFor(() -> next.isEmpty() ? null : next.get(0)).isEmpty());
        PageHost.idle(50);  // a popup is shown from the main thread
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared with null, so a failing run reports the dialog's text rather
        // than just its presence.
        assertNull(shown == null ? null : shadowOf(shown).getMessage().toString());
    }

    @Test
    public void aCollectionLongerThanAPageIsPagedOnFromItsLastPost() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        List<String> added = new ArrayList<>();
        for (String description : new String[] {"pier", "dunes", "harbour"}) {
            // Each id is inserted at the front, so after the loop added is [harbour, dunes, pier],
            // newest first. That is the order the loaded ids are expected in.
            added.add(0, publish(description));
            assertTrue(await(ShowroomApi.addPostToShowroom(srmId, added.get(0), "p1")));
        }
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);
        // the post page, open on the collection's first post
        PostFeedPage<?> page = openPostPage(await(ShowroomApi.getShowroomPosts(UserConfig.getUserId(), srmId, info.type, Pagination.create(1))));

        // two pages of two, the second asked from the last post of the first
        Pagination<String> pagination = Pagination.create(2);
        // Collects the ids of both calls in delivery order. With a page size of 2, the first call
        // brings harbour and dunes and the second brings pier.
        List<String> loaded = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // A fresh list each round, so waitFor waits for this call's callback and not the
            // previous one.
            List<List<Post>> next = new ArrayList<>();
            ShowroomPostsLoader.INSTANCE.invoke(page, info, pagination, posts -> {
                next.add(posts);
                return kotlin.Unit.INSTANCE;
            });
            // waitFor returns the first list the callback delivered, and its ids are appended in
            // order.
            for (Post post : PageHost.waitFor(() -> next.isEmpty() ? null : next.get(0))) loaded.add(post.id);
        }
        assertEquals(added, loaded);
    }
}
