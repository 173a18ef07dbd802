/*
 * Robolectric tests for a tap on a user's small marker on an area map page. A MapFake stands in
 * for the map and records marker calls such as "remove" and "showInfoWindow". Points go onto the
 * page's minor cluster manager and are rendered at once, so the marker to tap is found by its
 * title. The first test publishes real posts through an in-process Backend and follows the tap to
 * an open post page. The second drives the click callback's error path and its delayed highlight
 * directly, with no backend running. tearDown closes the host first and then frees the Backend.
 */
package com.talrato.placey.map;

import static com.talrato.placey.service.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserGeo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.Pagination;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.Geo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * A tap on a user's small marker on a map page (routed to AvatarMinorMarkerClick): the user's posts
 * inside the visible area open as post cubes, and the marker is drawn again.
 */
@RunWith(RobolectricTestRunner.class)
public class MinorMarkerClickTest {
    /**
     * Only the first test assigns this, so tearDown uses null to choose between stopping a running
     * Backend and just releasing its locks.
     */
    private Backend backend;
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty record of
     * marker calls and no markers.
     */
    private final MapFake fake = new MapFake();

    @After
    public void tearDown() {
        PageHost.close();
        // Without one of these calls, Backend state would stay locked and the next test would
        // block on it.
        if (backend != null) backend.stop(); else Backend.releaseLocks();
    }

    /**
     * Starts the fragment, waits until the host reports it, and only then hands it the fake map.
     * The page's visible rect is copied into the fake last, after the map is attached.
     */
    private BaseMapPageTest.AreaMapPage open() throws InterruptedException {
        PageHost h = PageHost.open();
        BaseMapPageTest.AreaMapPage page = new BaseMapPageTest.AreaMapPage();
        h.host.startFragment(page);
        h.page(BaseMapPageTest.AreaMapPage.class);
        page.onMapReady(fake.map);
        fake.screen = page.getVisibleRect();
        return page;
    }

    /**
     * The place's latitude goes under "y" and its longitude under "x". The post is sent as
     * whichever user signed in last.
     */
    private static void publish(String placeId, double lat, double lng) throws Exception {
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", lat).put("x", lng);
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", "at " + placeId)
                .put("geo", new JSONObject().put("poi", poi))));
    }

    /**
     * Links the user to the post's place and id only. It assumes UserGeo's constructor already
     * creates postMin, because the code writes into it without creating it.
     */
    private static UserGeo geo(User user, Post post) {
        UserGeo geo = new UserGeo();
        geo.user = user;
        geo.place = post.geo.place;
        geo.postMin.id = post.id;
        return geo;
    }

    /** The small marker of the point, drawn by the page's minor renderer. */
    private String drawMinor(BaseMapPage page, PointOfInterest point) {
        // A single point is added and rendered synchronously. The marker is then looked up by
        // title, so every point drawn in a test needs a distinct title.
        page.minorClusterManager.addItems(Collections.singletonList(point));
        page.minorClusterManager.getRenderer().render();
        return fake.markerTitled(point.getTitle());
    }

    @Test
    public void aTapOnAUsersMarkerOpensTheirPostsInTheAreaAndRedrawsTheMarker() throws Exception {
        backend = new Backend();
        User amy = new User();
        amy.id = Backend.signIn("amy", "amy.uid");
        // Cafe and park sit on either side of the camera centre set below. Tokyo lies far outside
        // the visible area.
        publish("p-cafe", 25.030, 121.560);
        publish("p-park", 25.040, 121.570);
        publish("p-tokyo", 35.68, 139.76);
        // A page size of 20 is enough to return all three posts in one call.
        List<Post> all = await(Geo.postsOfUser(amy.id, Pagination.create(20)));
        Post cafe = null;
        for (Post p : all) if (p.geo.place.id.equals("p-cafe")) cafe = p;
        assertNotNull(cafe);

        // The camera centre 25.035, 121.565 is the midpoint of the cafe (25.030, 121.560) and the
        // park (25.040, 121.570), at zoom 14.
        fake.camera = new com.google.android.gms.maps.model.CameraPosition(new LatLng(25.035, 121.565), 14f, 0f, 0f);
        BaseMapPageTest.AreaMapPage page = open();
        UserGeo geo = geo(amy, cafe);
        String marker = drawMinor(page, geo.toPointOfInterest());

        // A true result means the page consumed the tap instead of passing it on to the map.
        assertTrue(page.onMarkerClick(fake.marker(marker)));
        // Polls until a post page exists and has a current post, because the posts load
        // asynchronously after the tap.
        PostPage<?> posts = PageHost.waitFor(() -> {
            PostPage<?> p = PageHost.find(page.requireActivity().getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        PostCubePresenter<?, ?> cubes = PageHost.find(page.requireActivity().getSupportFragmentManager(), PostCubePresenter.class);
        assertEquals("poi_user", cubes.requireArguments().getString("view_source"));
        assertEquals(cafe.id, posts.getCurrentPost().id);

        // A full second of idle time lets the marker redraw run. The marker is then removed and
        // drawn again under the same title.
        PageHost.idle(1000);
        assertTrue(fake.markerCalls.contains("remove " + marker));
        assertNotNull(fake.markerTitled(geo.toPointOfInterest().getTitle()));
    }

    @Test
    public void aFailedLoadRedrawsAtOnceAndTheHighlightReadsThePointWhenItRuns() throws Exception {
        BaseMapPageTest.AreaMapPage page = open();
        User bob = new User();
        bob.id = "bob";
        Post post = new Post();
        post.id = "bob-post";
        post.geo.place.id = "p-bob";
        post.geo.place.name = "Bob's place";
        post.geo.place.setPosition(new LatLng(25.031, 121.561));
        UserGeo geo = geo(bob, post);
        String marker = drawMinor(page, geo.toPointOfInterest());

        // The callback is built by hand, so the failure needs no network. Idling for 0 ms shows
        // the redraw runs at once, and touches are not left suppressed after the failure.
        new MinorMarkerClickCallback(new AvatarMinorMarkerClick(page, bob, post, geo)).onError(new ResponseException("offline"));
        PageHost.idle(0);
        assertTrue(fake.markerCalls.contains("remove " + marker));
        assertFalse(page.isTouchSuppressed());

        // the highlight waits a second after the focus reset and takes the point the ref holds then
        PointOfInterest other = new PointOfInterest();
        other.place.id = "p-other";
        other.place.name = "Other place";
        other.place.setPosition(new LatLng(25.032, 121.562));
        String otherMarker = drawMinor(page, other);
        assertFalse("a place's small marker is not a user's", page.onMarkerClick(fake.marker(otherMarker)));
        Ref.ObjectRef<PointOfInterest> ref = new Ref.ObjectRef<>();
        ref.element = geo.toPointOfInterest();
        // Highlight starts with the first point in the ref, and the ref is switched to the other
        // point right afterwards. The info window appears only at 1000 ms, and it shows the other
        // point, because the ref is read only when the delayed step runs.
        new MinorMarkerClickCallback.Highlight(page, ref).call();
        ref.element = other;
        PageHost.idle(999);
        assertFalse(fake.markerCalls.contains("showInfoWindow " + otherMarker));
        PageHost.idle(1);
        assertTrue(fake.markerCalls.contains("showInfoWindow " + otherMarker));
        // Once the highlight has run, no item is left focused on the page.
        assertEquals(null, page.getFocusedItem());
    }
}
