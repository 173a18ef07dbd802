/*
 * Robolectric tests for the hashtag map page opened through TagMapPage.Companion.open. Posts are
 * published with tags through the in-process Backend. The page is given a recording map from
 * BaseMapPageTest, and a camera stop makes the page fetch tagged places in the visible area and
 * add markers, or fill the grid when opened from search. Other tests cover back and action-bar
 * handling while the grid is expanded, and the "not found" path for an invalid start position. A
 * new Backend is started before each test and stopped after it.
 */
package com.talrato.placey.map;

import static com.talrato.placey.service.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.placey.ui.search.bottom.TagBottomSwipeView;
import com.talrato.placey.widget.BottomSwipeView;
import com.talrato.sdk.api.PostApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The hashtag map (TagMapPage.open, as search opens it): the places of the visible area with posts
 * carrying the tag become markers, and a marker tap opens that place's tagged posts.
 */
@RunWith(RobolectricTestRunner.class)
public class TagMapPageTest {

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
     * Asks the server for a fresh post id and builds the post from JSON. It then publishes the
     * post with the given tags and an empty second list, and returns the id so tests can recognise
     * the post later.
     */
    private static String publish(String placeId, double lat, double lng, String... tags) throws Exception {
        String id = await(PostApi.getId());
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", lat).put("x", lng);
        Post post = Post.parse(new JSONObject().put("post_id", id).put("desc", "at " + placeId).put("geo", new JSONObject().put("poi", poi)));
        assertTrue(await(PostApi.publishPost(post, Arrays.asList(tags), Collections.emptyList())));
        return id;
    }

    /** The map as search opens it (with the grid of posts under it), its map ready at the start position. */
    private static TagMapPage openFromSearch(PageHost h) throws InterruptedException {
        // The true flag is the one this helper uses to open the page with the grid of posts under
        // the map.
        TagMapPage.Companion.open(h.host, "coffee", new LatLng(25.03, 121.56), true, null);
        TagMapPage page = h.page(TagMapPage.class);
        BaseMapPageTest map = new BaseMapPageTest();
        map.initCameraUpdates();
        page.onMapReady(map.recordingMap());
        // The grid must exist here, because the tests look it up on the page's view and drive it.
        assertNotNull(PageHost.findView(page.requireView(), TagBottomSwipeView.class, v -> true));
        return page;
    }

    @Test
    public void thePlacesWithTaggedPostsBecomeMarkersAndATapOpensTheirPosts() throws Exception {
        Backend.signIn("ann", "ann.uid");
        String cafe1 = publish("p-cafe", 25.03, 121.56, "coffee");
        String cafe2 = publish("p-cafe", 25.03, 121.56, "coffee", "morning");
        publish("p-cafe", 25.03, 121.56, "tea");
        // Only p-cafe and p-park have "coffee" posts inside the bounds used below. p-tea has only
        // "tea", and p-tokyo lies outside the bounds.
        publish("p-park", 25.08, 121.59, "coffee");
        publish("p-tea", 25.05, 121.57, "tea");
        publish("p-tokyo", 35.68, 139.76, "coffee");

        PageHost h = PageHost.open();
        TagMapPage.Companion.open(h.host, "coffee", new LatLng(25.03, 121.56), false, null);
        TagMapPage page = h.page(TagMapPage.class);
        BaseMapPageTest map = new BaseMapPageTest();
        map.initCameraUpdates();
        page.onMapReady(map.recordingMap());

        // A camera stop whose bounds run from 25.0 to 25.1 and from 121.5 to 121.6.
        page.onCameraMoved(16f, 25.05, 121.57, new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)));
        // The markers arrive asynchronously, so the test waits for exactly two.
        PageHost.waitUntil(() -> map.added.size() == 2);
        List<String> titles = new ArrayList<>();
        for (MarkerOptions m : map.added) titles.add(m.getTitle());
        // Sets are compared because the markers may be added in any order.
        assertEquals(new HashSet<>(Arrays.asList("Place p-cafe", "Place p-park")), new HashSet<>(titles));

        // The recorded markers and options are looked up by the same index, so a title's position
        // in the options also locates its marker.
        page.onMarkerClick(new Marker(map.markers.get(titles.indexOf("Place p-cafe"))));
        PostPage<?> posts = PageHost.waitFor(() -> {
            PostPage<?> p = PageHost.find(h.activity.getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        // The post opened must be one of the cafe's two coffee posts, not its tea post.
        assertTrue(new HashSet<>(Arrays.asList(cafe1, cafe2)).contains(posts.getCurrentPost().id));
    }

    @Test
    public void openedFromSearchTheGridListsTheNewestTaggedPostOfEachPlace() throws Exception {
        Backend.signIn("ann", "ann.uid");
        publish("p-cafe", 25.03, 121.56, "coffee");
        // This is the newer of the two coffee posts at the cafe, and the only cafe post the grid
        // should list.
        String cafe = publish("p-cafe", 25.03, 121.56, "coffee");
        String park = publish("p-park", 25.08, 121.59, "coffee");
        publish("p-tea", 25.05, 121.57, "tea");

        TagMapPage page = openFromSearch(PageHost.open());
        TagBottomSwipeView grid = PageHost.findView(page.requireView(), TagBottomSwipeView.class, v -> true);

        page.onCameraMoved(16f, 25.05, 121.57, new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)));
        PageHost.waitUntil(() -> grid.getItems().size() == 2);
        Set<String> shown = new HashSet<>();
        for (Post p : grid.getItems()) shown.add(p.id);
        assertEquals(new HashSet<>(Arrays.asList(cafe, park)), shown);
    }

    @Test
    public void anOpenGridTakesBackAndBarTapsFirstThenTheBarClosesThePage() throws Exception {
        Backend.signIn("ann", "ann.uid");
        PageHost h = PageHost.open();
        TagMapPage page = openFromSearch(h);
        TagBottomSwipeView grid = PageHost.findView(page.requireView(), TagBottomSwipeView.class, v -> true);

        grid.changeState(BottomSwipeView.STATE_EXPANDED);
        // While the grid is expanded, back is consumed and only collapses the grid.
        assertTrue(page.onBackPressed());
        assertEquals(BottomSwipeView.STATE_COLLAPSED, grid.getState());

        grid.changeState(BottomSwipeView.STATE_EXPANDED);
        page.actionBar.performClick();
        assertEquals(BottomSwipeView.STATE_COLLAPSED, grid.getState());
        // After half a second the page is still open, so the first bar tap did nothing beyond
        // collapsing the grid.
        PageHost.idle(500);
        assertNotNull(PageHost.find(h.activity.getSupportFragmentManager(), TagMapPage.class));

        page.actionBar.performClick();
        // With the grid collapsed, a bar tap closes the page, which the test waits for.
        PageHost.waitUntil(() -> PageHost.find(h.activity.getSupportFragmentManager(), TagMapPage.class) == null);
    }

    @Test
    public void anInvalidPositionShowsNotFoundInsteadOfTheMap() throws Exception {
        PageHost h = PageHost.open();
        List<Boolean> finished = new ArrayList<>();
        // finished::add records each value the page passes to its completion callback.
        TagMapPage.Companion.open(h.host, "coffee", new LatLng(0.0, 0.0), false, finished::add);
        // Waits 301 ms of main-looper time so the invalid position is handled before the checks.
        PageHost.idle(301);

        assertNull(PageHost.find(h.activity.getSupportFragmentManager(), TagMapPage.class));
        // false is reported before the dialog is dismissed, and true is added only after the
        // dismissal.
        assertEquals(Collections.singletonList(false), finished);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        PageHost.idle(0);
        assertEquals(Arrays.asList(false, true), finished);
    }
}
