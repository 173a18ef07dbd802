/*
 * Checks JourneyMapPage, a map of one user's posts, against a Backend started for each test. Posts
 * are published under signed-in users; the page is opened through JourneyMapPage.Companion.show
 * from a BackendMapPage held in LayersActivity's contentFrame, then found by searching the
 * fragment tree. The first test calls the page's LocationProvider directly and checks which posts
 * return; the second hands the page a MapFake map, moves the camera, and checks the MajorVideoView
 * bubbles placed in the page's mapContainer.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talrato.placey.base.LayerFragmentActivity;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.map.widget.major.MajorVideoView;
import com.talrato.placey.model.user.User;
import com.talrato.placey.model.user.UserProfile;
import com.talrato.placey.service.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Another user's journey map, opened as the profile opens it: their posts inside the map area. */
@RunWith(RobolectricTestRunner.class)
public class JourneyMapPageTest {
    /** The app's layer container (contentFrame), where pages open from a page go. */
    public static class LayersActivity extends LayerFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place when the activity builds
            // its views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout layers = new FrameLayout(this);
            // The frame takes the contentFrame id so the host page and the pages opened from it
            // can be added there.
            layers.setId(com.talrato.placey.R.id.contentFrame);
            setContentView(layers);
        }
    }

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test, stopped in tearDown.
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Publishes a post at a place as the user signed in most recently, which is how the tests
     * split amy's posts from bob's; latitude goes out as y and longitude as x.
     */
    private static void publish(String placeId, String lat, String lng) throws Exception {
        JSONObject poi = new JSONObject().put("place_id", placeId).put("name", "Place " + placeId).put("y", lat).put("x", lng);
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", "at " + placeId)
                .put("geo", new JSONObject().put("poi", poi))));
    }

    /**
     * Depth-first: each fragment's children are searched before its next sibling, and the first
     * JourneyMapPage found is returned; null if there is none.
     */
    private static JourneyMapPage find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof JourneyMapPage) return (JourneyMapPage) f;
            JourneyMapPage inner = find(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void theJourneyShowsTheUsersOwnPostsInsideTheArea() throws Exception {
        // signIn returns the user id, which the profile below carries.
        String amyId = Backend.signIn("amy", "amy.uid");
        publish("p-cafe", "25.03", "121.56");
        publish("p-park", "25.04", "121.57");
        publish("p-tokyo", "35.68", "139.76");
        // Switching to bob makes the next post his.
        Backend.signIn("bob", "bob.uid");
        publish("p-bob", "25.05", "121.55");

        LayersActivity activity = Robolectric.buildActivity(LayersActivity.class).setup().get();
        BaseMapPageTest.BackendMapPage host = new BaseMapPageTest.BackendMapPage();
        activity.getSupportFragmentManager().beginTransaction().add(com.talrato.placey.R.id.contentFrame, host, "host").commitNow();
        UserProfile amy = new UserProfile();
        User user = new User();
        user.id = amyId;
        amy.setUser(user);
        JourneyMapPage.Companion.show(host, amy, new LatLng(25.03, 121.56), true);
        // Runs the posted fragment work so the journey page exists before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        JourneyMapPage page = find(activity.getSupportFragmentManager());

        // A one-element array lets the callback lambda store the result.
        final LocationProvider.LocationResult[] result = new LocationProvider.LocationResult[1];
        // The bounds 25.0 to 25.1 N and 121.5 to 121.6 E contain p-cafe, p-park and bob's p-bob,
        // but not p-tokyo.
        page.createLocationProvider().query(new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)), r -> result[0] = r);
        Backend.waitFor(() -> result[0] != null);

        // amy's two posts in the area, none of bob's, not the one in Tokyo
        List<String> places = new ArrayList<>();
        for (PointOfInterest p : result[0].getMajors()) places.add(p.place.id);
        // Sorted, so the check does not depend on the order the backend returns.
        places.sort(null);
        assertEquals(List.of("p-cafe", "p-park"), places);
        // The journey's posts all come back as majors.
        assertEquals(0, result[0].getMinors().size());
    }

    @Test
    public void theJourneysPostsGetVideoBubblesOverTheirMarkers() throws Exception {
        String amyId = Backend.signIn("amy", "amy.uid");
        publish("p-cafe", "25.03", "121.56");
        publish("p-park", "25.04", "121.57");

        LayersActivity activity = Robolectric.buildActivity(LayersActivity.class).setup().get();
        BaseMapPageTest.BackendMapPage host = new BaseMapPageTest.BackendMapPage();
        activity.getSupportFragmentManager().beginTransaction().add(com.talrato.placey.R.id.contentFrame, host, "host").commitNow();
        UserProfile amy = new UserProfile();
        User user = new User();
        user.id = amyId;
        amy.setUser(user);
        JourneyMapPage.Companion.show(host, amy, new LatLng(25.035, 121.565), true);
        shadowOf(Looper.getMainLooper()).idle();
        JourneyMapPage page = find(activity.getSupportFragmentManager());
        MapFake fake = new MapFake();
        // The camera is set before onMapReady, since the page may read it as soon as it gets the
        // map.
        fake.camera = new CameraPosition(new LatLng(25.035, 121.565), 14f, 0f, 0f);
        page.onMapReady(fake.map);

        // the area's posts become markers, and the page's bubbles go over them
        page.onCameraMoved(14f, 25.035, 121.565, new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)));
        // Polls until both of amy's posts are markers, as the backend answers off the test thread.
        Backend.waitFor(() -> fake.shown.size() == 2);
        assertEquals(List.of("p-cafe", "p-park"), bubbles(page));

        // a later query's area gets its own bubbles; those gone off screen are released
        publish("p-zoo", "25.50", "121.90");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fake.camera = new CameraPosition(new LatLng(25.5, 121.9), 14f, 0f, 0f);
        page.onCameraMoved(14f, 25.5, 121.9, new LatLngBounds(new LatLng(25.4, 121.8), new LatLng(25.6, 122.0)));
        // A size of 3 counts the two earlier markers, still shown, plus p-zoo.
        Backend.waitFor(() -> fake.shown.size() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only p-zoo's bubble remains; the two earlier ones are off the new screen.
        assertEquals(List.of("p-zoo"), bubbles(page));
    }

    /**
     * Reads the post ids of the MajorVideoView children directly inside mapContainer, sorted.
     */
    private static List<String> bubbles(JourneyMapPage page) {
        List<String> bubbles = new ArrayList<>();
        for (int i = 0; i < page.mapContainer.getChildCount(); i++) {
            View child = page.mapContainer.getChildAt(i);
            if (child instanceof MajorVideoView) bubbles.add(((MajorVideoView) child).getPointOfInterest().place.id);
        }
        bubbles.sort(null);
        return bubbles;
    }
}
