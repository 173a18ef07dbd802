/*
 * Four tests on pages opened from a profile's collections, each running against a fresh local
 * Backend. publish() gets a post id from PostApi and publishes a post whose point of interest has
 * y as latitude and x as longitude. The first test feeds ShowroomMapPage a MapFake and checks
 * markers and the marker tap. The others check that UserPostListPage stops paginating on an empty
 * answer, that ShowroomPage keeps its count row after a reload broadcast, and that a picked row in
 * the unsave picker keeps its mark across rebinding.
 */
package com.talrato.placey.ui.profile.showroom;

import static com.talrato.placey.service.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talrato.placey.R;
import com.talrato.placey.map.MapFake;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.UserConfig;
import com.talrato.sdk.api.PostApi;
import com.talrato.sdk.api.ShowroomApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** A collection's map (ShowroomMapPage.open, as a profile's collection opens it): its places become markers, and a marker tap opens its post. */
@RunWith(RobolectricTestRunner.class)
public class ShowroomMapPageTest {

    /**
     * Created in setUp and stopped in tearDown, so each test starts with an empty server.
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

    private static String publish(String placeId, double lat, double lng) throws Exception {
        String id = await(PostApi.getId());
        // The POI stores the latitude under "y" and the longitude under "x", and its name is
        // "Place " plus the place id, which is the marker title the map test looks for.
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", lat).put("x", lng);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "at " + placeId).put("geo", new JSONObject().put("poi", poi)));
        // publishPost must report success, or the test fails here before any page opens.
        assertTrue(await(PostApi.publishPost(post, Collections.emptyList(), Collections.emptyList())));
        return id;
    }

    @Test
    public void theCollectionsPlacesBecomeMarkersAndATapOpensItsPost() throws Exception {
        PageHost.logIn("ann", "ann.uid");
        String pier = publish("p-pier", 25.03, 121.56);
        publish("p-park", 25.08, 121.59);  // not in the collection
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        // Only the pier post is added to the collection.
        assertTrue(await(ShowroomApi.addPostToShowroom(srmId, pier, "p-pier")));
        ShowroomInfo info = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId)).get(0);

        PageHost h = PageHost.open();
        ShowroomMapPage.open(h.host, UserConfig.getUser(), info);
        ShowroomMapPage page = h.page(ShowroomMapPage.class);
        MapFake map = new MapFake();
        // The page draws on the fake map, so markers can be looked up by title.
        page.onMapReady(map.map);

        // Zoom 16 and bounds from (25.0, 121.5) to (25.1, 121.6) contain both the pier (25.03,
        // 121.56) and the park (25.08, 121.59), so the park's missing marker comes from its
        // absence in the collection, not from the viewport.
        page.onCameraMoved(16f, 25.05, 121.57, new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)));
        String marker = PageHost.waitFor(() -> map.markerTitled("Place p-pier"));
        assertNull(map.markerTitled("Place p-park"));

        // Tapping the pier's marker opens a PostPage; the wait below ends once that page has a
        // current post.
        page.onMarkerClick(map.marker(marker));
        PostPage<?> posts = PageHost.waitFor(() -> {
            PostPage<?> p = PageHost.find(h.activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        assertEquals(pier, posts.getCurrentPost().id);
    }

    @Test
    public void aUserListWhosePostsComeBackEmptyStopsLoading() throws Exception {
        PageHost.logIn("bea", "bea.uid");
        // The profile still counts 3 posts (deleted or hidden since), the server lists none.
        com.talrato.placey.model.user.UserProfile profile = new com.talrato.placey.model.user.UserProfile();
        profile.setUser(UserConfig.getUser());
        // The profile claims 3 posts while the server has none for this user.
        profile.getCount().setPostCount(3);

        PageHost h = PageHost.open();
        UserPostListPage.show(h.host, 1, profile);
        UserPostListPage page = h.page(UserPostListPage.class);
        // The paginator is a private field, read here through reflection.
        java.lang.reflect.Field paginator = UserPostListPage.class.getDeclaredField("paginator");
        paginator.setAccessible(true);
        // Ends once the paginator reports no more pages; an access failure is turned into an
        // AssertionError.
        PageHost.waitUntil(() -> {
            try {
                return !((com.talrato.sdk.Pagination<?>) paginator.get(page)).hasMore();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Nothing is asserted after this; the test passes as long as the wait ends and nothing
        // throws during the idle.
        Thread.sleep(200);
        PageHost.idle(50);  // the page's own handling of the empty answer runs here
    }

    @Test
    public void aCollectionsPostsFollowTheCountRowAfterAReload() throws Exception {
        PageHost.logIn("cid", "cid.uid");
        String pier = publish("p-pier", 25.03, 121.56);
        String srmId = await(ShowroomApi.addShowroom("trip")).srmId;
        assertTrue(await(ShowroomApi.addPostToShowroom(srmId, pier, "p-pier")));
        java.util.List<ShowroomInfo> showrooms = await(ShowroomApi.getShowroom(UserConfig.getUserId(), srmId));

        PageHost h = PageHost.open();
        ShowroomPage.show4(h.host, "ProfileCollectionEditView", 0x1001, UserConfig.getUser(), showrooms);
        ShowroomPage page = h.page(ShowroomPage.class);
        // sendBroadcastSync delivers "ev.ShowroomPostChanged" on this thread immediately, which
        // makes the page reload its posts.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(h.activity).sendBroadcastSync(new android.content.Intent("ev.ShowroomPostChanged"));

        androidx.recyclerview.widget.RecyclerView grid = page.requireView().findViewById(com.talrato.placey.R.id.showroom_post_listview);
        com.talrato.placey.ui.profile.showroom.adapter.ShowroomPostAdapter adapter = (com.talrato.placey.ui.profile.showroom.adapter.ShowroomPostAdapter) grid.getAdapter();
        // 2 items: the count row plus the one post in the collection.
        PageHost.waitUntil(() -> adapter.getItemCount() == 2);
        // The count row has no post, so its item is null.
        assertNull(adapter.getItem(0));  // the count row stays first
        assertEquals(pier, adapter.getItem(1).id);
    }

    @Test
    public void aRowPickedInTheUnsavePickerKeepsItsMarkAfterScrollingAwayAndBack() throws Exception {
        PageHost.logIn("dan", "dan.uid");
        Post pier = await(PostApi.getPost(publish("p-pier", 25.03, 121.56), ""));
        // 12 collections, each holding the same pier post, so the picker lists more rows than fit
        // on screen.
        for (int i = 0; i < 12; i++) {
            assertTrue(await(ShowroomApi.addPostToShowroom(await(ShowroomApi.addShowroom("trip " + i)).srmId, pier.id, "p-pier")));
        }
        List<ShowroomInfo> holding = await(ShowroomApi.getPostShowrooms(pier.id));

        PageHost h = PageHost.open();
        ShowroomPage.showWithPost(h.host, "Post_UnfeatureFrom", 4099, UserConfig.getUser(), holding, pier, false);  // as the post's menu opens it
        ShowroomPage page = h.page(ShowroomPage.class);
        RecyclerView list = page.requireView().findViewById(R.id.showroom_listview);
        // Waits until all 12 rows are in and the first is bound, since the first row's views are
        // used right after.
        PageHost.waitUntil(() -> list.getAdapter().getItemCount() == 12 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.showroominfo_base_layout).performClick();
        // The click marks the row: its select_image becomes visible.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_image).getVisibility());

        list.scrollBy(0, 2000);  // to the end of the list and back: the first row is bound again
        PageHost.idle(50);
        list.scrollBy(0, -2000);
        PageHost.idle(50);
        // After the first row is bound again, its mark is still shown.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_image).getVisibility());
    }
}
