package com.talrato.placey.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talrato.placey.map.LocationProvider;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.service.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The home map against the backend replacement: what the map shows for the area on screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapPageTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static JSONObject place(String id, String lat, String lng) throws Exception {
        return new JSONObject().put("place_id", id).put("name", "Place " + id).put("y", lat).put("x", lng);
    }

    private static List<String> ids(List<PointOfInterest> points) {
        List<String> ids = new ArrayList<>();
        for (PointOfInterest p : points) ids.add(p.place.id);
        return ids;
    }

    @Test
    public void theMapAreaShowsPlacesWithPostsAsBubblesAndTheOthersAsSmallMarkers() throws Exception {
        Backend.signIn("amy", "amy.uid");
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-cafe", "25.03", "121.56")));
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-park", "25.04", "121.57")));
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-far", "35.00", "139.00")));
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", "latte")
                .put("geo", new JSONObject().put("poi", place("p-cafe", "25.03", "121.56")))));

        HomeMapPage page = new HomeMapPage();
        LocationProvider provider = page.getMapTileProvider();
        final LocationProvider.LocationResult[] result = new LocationProvider.LocationResult[1];
        provider.query(new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)), r -> result[0] = r);
        Backend.waitFor(() -> result[0] != null);

        assertNotNull("the area was not answered", result[0]);
        // the place with a post gets a bubble, the one without a small marker; the far place is off screen
        assertEquals(List.of("p-cafe"), ids(result[0].getMajors()));
        assertEquals(List.of("p-park"), ids(result[0].getMinors()));
        assertTrue(result[0].getMajors().get(0).hasPost());
    }
}
