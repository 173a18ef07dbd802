/*
 * Robolectric tests for PoiLoadTask. It takes what the page has loaded for a point and reports one
 * of four results (SOURCE_NULL, GEO, FAIL or POST) through the result callback. The before
 * callback runs first, then the geo or fail callback, then the result. The first test follows a
 * bubble tap through the real Backend to the post page. The second feeds the page prepared data
 * and checks the order of the recorded events.
 */
package com.talrato.placey.map;

import static com.talrato.placey.service.Backend.await;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.map.widget.major.MajorVideoView;
import com.talrato.placey.map.widget.major.MajorVideoViewManager;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.sdk.api.Geo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tapped place bubble on a map page: the page loads the place's posts and PoiLoadTask reports
 * what came of it (SOURCE_NULL, GEO, FAIL or POST) and opens the posts.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiLoadTaskTest {
    /**
     * Only the first test assigns this. tearDown stops it when set and otherwise only releases the
     * Backend locks.
     */
    private Backend backend;
    /**
     * The task's callbacks append here in the order they fire. Because JUnit creates a new
     * instance per test, the list starts empty in each test.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        PageHost.close();
        if (backend != null) backend.stop(); else Backend.releaseLocks();
    }

    /**
     * Generic over the page type, so each test gets its own page subclass back. The host wait is
     * keyed on the page's runtime class.
     */
    private static <T extends BaseMapPage> T open(T page) throws InterruptedException {
        PageHost h = PageHost.open();
        h.host.startFragment(page);
        h.page(page.getClass());
        page.onMapReady(new MapFake().map);
        return page;
    }

    /** A map page of its own kind, named by getMapSource. */
    public static class SourcedMapPage extends BaseMapPageTest.AreaMapPage {
        @Override public String getMapSource() { return "test-map"; }
    }

    private static void publish(String placeId, String text) throws Exception {
        // The coordinates are sent as strings, unlike the numeric values in the other tests'
        // publish helpers.
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", "25.03").put("x", "121.56");
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", text)
                .put("geo", new JSONObject().put("poi", poi))));
    }

    @Test
    public void aTappedBubbleOpensThePostsOfItsPlace() throws Exception {
        backend = new Backend();
        Backend.signIn("amy", "amy.uid");
        publish("p-cafe", "latte");
        publish("p-cafe", "espresso");
        publish("p-park", "swings");
        BaseMapPageTest.BackendMapPage page = open(new BaseMapPageTest.BackendMapPage());
        // The point is built from the place as the server returns it, so it carries the real place
        // id "p-cafe".
        PointOfInterest cafe = PointOfInterest.from(await(Geo.getPlace("p-cafe")));

        MajorVideoView bubble = new MajorVideoView(new MajorVideoViewManager(page, (ViewGroup) page.requireView()));
        bubble.setPointOfInterest(cafe);
        // The list holds only the tapped point.
        page.onMajorVideoViewClick(bubble, Collections.singletonList(cafe));

        PostPage<?> posts = PageHost.waitFor(() -> {
            PostPage<?> p = PageHost.find(page.requireActivity().getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
        assertEquals("p-cafe", posts.getCurrentPost().geo.place.id);
    }

    /**
     * Maps each result constant to its name and logs the other callbacks too. Passing false leaves
     * the geo callback null, which sends an empty place to the fail path.
     */
    private PoiLoadTask task(BaseMapPage page, PointOfInterest poi, boolean withGeoCallback) {
        return new PoiLoadTask(page, r -> events.add(r == BaseMapPage.OnLoadPointOfInterestsResult.SOURCE_NULL ? "SOURCE_NULL"
                : r == BaseMapPage.OnLoadPointOfInterestsResult.GEO ? "GEO" : r == BaseMapPage.OnLoadPointOfInterestsResult.FAIL ? "FAIL" : "POST"),
                () -> events.add("before"), poi,
                withGeoCallback ? g -> events.add("geo " + g.place.id) : null,
                () -> events.add("fail"), Collections.emptyList());
    }

    @Test
    public void whatWasLoadedDecidesTheResult() throws Exception {
        SourcedMapPage page = open(new SourcedMapPage());
        PointOfInterest poi = new PointOfInterest();
        poi.place.id = "p-empty";
        GeoInfo place = new GeoInfo();
        place.place = poi.place;

        // nothing loaded: SOURCE_NULL, and the before-callback is not run
        task(page, poi, true).call();
        PageHost.idle(0);
        assertEquals(List.of("SOURCE_NULL"), events);

        // a place without posts goes to the geo callback, else to the fail callback
        events.clear();
        page.loadResult = place;
        task(page, poi, true).call();
        task(page, poi, false).call();
        PageHost.idle(0);
        // The same task is run twice, with and without the geo callback. Each run's events stay in
        // order: before, then its callback, then its result.
        assertEquals(List.of("before", "geo p-empty", "GEO", "before", "fail", "FAIL"), events);

        // posts already known for the place win over an empty place: each gets entry 3, a campaign one (status 2) the map as placement
        events.clear();
        Post known = new Post();
        known.id = "known";
        Post campaign = new Post();
        campaign.id = "campaign";
        campaign.setCmpStatus(2);
        page.setPostsForPlace("p-empty", List.of(known, campaign));
        // The list is fetched before the task runs, so the asserts below see the changes the task
        // makes to these post objects.
        List<Post> shown = page.getPostsForPlace("p-empty");
        task(page, poi, true).call();
        PageHost.idle(0);
        assertEquals(List.of("before", "POST"), events);
        // Both posts get entry 3. The plain post gets an empty placement, and the campaign post
        // gets "test-map" from getMapSource.
        assertEquals(3, shown.get(0).entry);
        assertEquals("", shown.get(0).placement);
        assertEquals("test-map", shown.get(1).placement);
    }
}
