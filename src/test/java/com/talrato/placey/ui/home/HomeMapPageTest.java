/*
 * Tests the home map page against a per-test Backend, mostly through a MapFake map. One test
 * queries the page's tile provider for a fixed area without attaching the page. The others use
 * openHome to add the page to MainActivity as a tab root, hand it the fake map and set the fake's
 * screen to the page's visible rect. Those tests then check marker taps, the go-global strip and
 * its recovery from a failed fetch, the address and headshot taps, the no-results view, and the
 * search page's people tab. tearDown clears the MapSearchPage and ExploreView singletons before
 * closing the host and stopping the backend, so none of them outlives a test.
 */
package com.talrato.placey.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talrato.placey.ui.PageHost.waitFor;
import static com.talrato.placey.ui.PageHost.waitUntil;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrato.placey.R;
import com.talrato.placey.map.MapFake;
import com.talrato.placey.model.goglobal.GoGlobal;
import com.talrato.placey.model.story.UserStory;
import com.talrato.placey.ui.PageHost;
import com.talrato.placey.ui.home.explore.ExploreView;
import com.talrato.placey.ui.post.PostCubePresenter;
import com.talrato.placey.ui.post.PostPage;
import com.talrato.placey.ui.profile.ProfilePageNew;
import com.talrato.placey.ui.search.MapSearchPage;
import com.talrato.placey.ui.search.SearchFramyersPage;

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
import org.robolectric.shadows.ShadowMediaPlayer;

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
        MapSearchPage.Companion.setInstance(null);
        ExploreView.Companion.setInstance(null);
        PageHost.close();
        backend.stop();
    }

    /**
     * A POI as the backend takes it, with latitude in "y" and longitude in "x", both passed as
     * strings.
     */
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
        // The first three places: p-cafe and p-park lie inside the queried bounds below, and p-far
        // (35.00, 139.00) lies outside them.
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-cafe", "25.03", "121.56")));
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-park", "25.04", "121.57")));
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-far", "35.00", "139.00")));
        // Only p-cafe gets a post, which is what separates majors from minors in the answer.
        Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", "latte")
                .put("geo", new JSONObject().put("poi", place("p-cafe", "25.03", "121.56")))));

        // The page is never attached; only its tile provider is used.
        HomeMapPage page = new HomeMapPage();
        LocationProvider provider = page.getMapTileProvider();
        final LocationProvider.LocationResult[] result = new LocationProvider.LocationResult[1];
        // The bounds run from 25.0–25.1 latitude and 121.5–121.6 longitude, so p-cafe (25.03,
        // 121.56) and p-park (25.04, 121.57) are inside them. The answer arrives in a callback,
        // stored in a one-slot array because a lambda cannot assign to a local.
        provider.query(new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)), r -> result[0] = r);
        Backend.waitFor(() -> result[0] != null);

        assertNotNull("the area was not answered", result[0]);
        // the place with a post gets a bubble, the one without a small marker; the far place is off screen
        assertEquals(List.of("p-cafe"), ids(result[0].getMajors()));
        assertEquals(List.of("p-park"), ids(result[0].getMinors()));
        assertTrue(result[0].getMajors().get(0).hasPost());
    }

    /**
     * A new MapFake for each test, because JUnit makes a new instance of the test class for every
     * test method.
     */
    private final MapFake fake = new MapFake();

    /** The home map as the app's bottom bar makes it (a tab's root page) in MainActivity, its map ready. */
    private HomeMapPage openHome() throws Exception {
        PageHost h = PageHost.main();
        HomeMapPage page = new HomeMapPage();
        // Marks the page as a tab's root before it is committed.
        page.isHostFragment(true);
        // commitNow puts the page into the activity's contentFrame synchronously.
        h.activity.getSupportFragmentManager().beginTransaction().add(R.id.contentFrame, page, "home").commitNow();
        h.page(HomeMapPage.class);
        // Hands the fake map in as the ready map. The fake's screen then takes the page's visible
        // rect, so the fake reports the page's own view area.
        page.onMapReady(fake.map);
        fake.screen = page.getVisibleRect();
        return page;
    }

    private static PostPage<?> shownPost(HomeMapPage page) throws InterruptedException {
        // Waits for a PostPage in the fragment manager whose current post is already set.
        return waitFor(() -> {
            PostPage<?> p = PageHost.find(page.requireActivity().getSupportFragmentManager(), PostPage.class);
            return p != null && p.getCurrentPost() != null ? p : null;
        });
    }

    @Test
    public void aTapOnAPlacesMarkerOpensItsPostsInTheCube() throws Exception {
        Backend.signIn("amy", "amy.uid");
        JSONObject post = Backend.send("post/publish", new JSONObject().put("post", new JSONObject().put("description", "latte")
                .put("geo", new JSONObject().put("poi", place("p-cafe", "25.03", "121.56")))));
        HomeMapPage page = openHome();
        List<LocationProvider.LocationResult> result = new ArrayList<>();
        // Queries the same area as the first test and collects the answer into a list, so the test
        // can wait until it is non-empty.
        page.getMapTileProvider().query(new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6)), result::add);
        Backend.waitFor(() -> !result.isEmpty());
        PointOfInterest cafe = result.get(0).getMajors().get(0);
        // The majors are added to the cluster manager and rendered, so a marker titled with the
        // cafe's title exists to tap.
        page.getClusterManager().addItems(result.get(0).getMajors());
        page.renderMarkers();
        // the tap preloads the post's video on the app's shared worker queue: its player takes the source, as a
        // device's does, where Robolectric's would throw and end that queue's thread for the later test classes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // The tap is handled (true), and the marker is found on the fake by the place's title.
        assertTrue(page.onMarkerClick(fake.marker(fake.markerTitled(cafe.getTitle()))));
        assertEquals(cafe.post.id, shownPost(page).getCurrentPost().id);
        // The cube opened from a marker reports "poi" as its view source.
        assertEquals("poi", PageHost.find(page.requireActivity().getSupportFragmentManager(), PostCubePresenter.class).requireArguments().getString("view_source"));
    }

    @Test
    public void theGoGlobalStripHoldsEachPlaceWithTheAreaAroundIt() throws Exception {
        Backend.signIn("amy", "amy.uid");
        Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-tokyo", "35.68", "139.76")));
        HomeMapPage page = openHome();
        // Waits for the strip to load the single place added above.
        waitUntil(() -> page.getGoGlobalView().getSize() == 1);
        GoGlobal tokyo = page.getGoGlobalView().getItem(0);
        assertEquals("p-tokyo", tokyo.geoInfo.place.id);
        // The viewport around the place must contain its point strictly on both axes, so a
        // zero-size box around it fails.
        assertTrue(tokyo.viewport.getSWy() < 35.68 && 35.68 < tokyo.viewport.getNEy() && tokyo.viewport.getSWx() < 139.76 && 139.76 < tokyo.viewport.getNEx());
    }

    @Test
    public void aScrollToTheGoGlobalStripsEndAddsPlacesAgainAfterAFetchThereFailed() throws Exception {
        Backend.signIn("amy", "amy.uid");
        // Thirty places p-0 … p-29, place i at latitude i and longitude 100 + i.
        for (int i = 0; i < 30; i++) Backend.send("geo/add_poi", new JSONObject().put("poi", place("p-" + i, String.valueOf(i), String.valueOf(100 + i))));
        HomeMapPage page = openHome();
        waitUntil(() -> page.getGoGlobalView().getSize() == 30);  // it starts in the middle, away from the ends
        RecyclerView strip = page.getGoGlobalView().findViewById(R.id.listView);

        // The server is stopped, so the fetch triggered at the strip's end fails.
        backend.server.stop();
        strip.scrollBy(2000, 0);  // to the end: the fetch for more places fails
        backend.server.start();
        // Points the API at the restarted server's base URL.
        System.setProperty("talrato.api.url", backend.server.baseUrl());
        waitFor(() -> {
            // Each poll steps back 1 px and forward again, so the strip is once more at its end
            // and asks for places again. The poll stops only once more than the first 30 are held.
            strip.scrollBy(-1, 0);
            strip.scrollBy(1, 0);  // at the end again: the places fetched now are added
            return page.getGoGlobalView().getSize() > 30 ? true : null;
        });
    }

    @Test
    public void beforeTheExploreViewExistsShowingThePageTappingTheAddressAndResettingTheTabGoOn() throws Exception {
        Backend.signIn("amy", "amy.uid");
        HomeMapPage page = openHome();
        // Showing the page, tapping the address and resetting the tab all run while ExploreView
        // has no instance. Reaching the assertion shows that none of them threw, and none of them
        // created an instance.
        page.onPageShown();
        page.requireView().findViewById(R.id.addressLayout).performClick();
        page.onTabReset();
        assertNull(ExploreView.Companion.getInstance());
    }

    @Test
    public void theHeadshotOpensTheUsersProfile() throws Exception {
        // Logs in through PageHost, not Backend, before the page opens.
        PageHost.logIn("amy", "amy.uid");
        HomeMapPage page = openHome();
        // The headshot tap must put a ProfilePageNew into the activity's fragment manager.
        page.requireView().findViewById(R.id.headshotLayout).performClick();
        waitFor(() -> PageHost.find(page.requireActivity().getSupportFragmentManager(), ProfilePageNew.class));
    }

    @Test
    public void anAreaWithoutPlacesShowsTheNoResultsView() throws Exception {
        Backend.signIn("amy", "amy.uid");
        HomeMapPage page = openHome();
        page.onMapLoaded();  // as the map reports its first tiles
        // Shows the explore view over the page. No place was added for this test, so the area has
        // nothing in it.
        ExploreView.Companion.show(page);
        page.requireView().findViewById(R.id.addressLayout).performClick();
        // Waits until the explore view holds its no-results text view.
        waitFor(() -> ExploreView.Companion.getInstance().findViewById(R.id.noResultsTextView));
    }

    @Test
    public void theSearchFieldOpensTheSearchOnTheFirstTapAndItsTabsAnswerWhatIsTyped() throws Exception {
        // bob is signed in first so his account exists to be found. amy, signed in last, does the
        // search.
        Backend.signIn("bob", "bob.uid");
        Backend.signIn("amy", "amy.uid");
        HomeMapPage page = openHome();
        page.requireView().findViewById(R.id.searchLayout).performClick();
        MapSearchPage search = MapSearchPage.Companion.getCurrentPage();
        // The first tap on the search field opens the search page, and the test waits until it is
        // visible.
        waitUntil(search::isVisible);

        EditText field = search.requireView().findViewById(R.id.searchFieldEditText);
        field.requestFocus();
        // Focusing the field must bring up the tab layout and make needsSearchPage() true before a
        // tab is chosen.
        waitUntil(() -> search.requireView().findViewById(R.id.searchTabLayout).getVisibility() == View.VISIBLE && search.needsSearchPage());
        ((ViewPager) search.requireView().findViewById(R.id.viewPager)).setCurrentItem(2);  // people
        field.setText("bob");
        SearchFramyersPage people = (SearchFramyersPage) search.getCurrentChild();
        // The people tab answers "bob" with one group holding one user.
        waitUntil(() -> people.getAdapter().getGroupCount() == 1 && people.getAdapter().getChildCount(0) == 1);
        assertEquals("bob.uid", ((UserStory) people.getAdapter().getChild(0, 0)).getUser().uid);
    }
}
