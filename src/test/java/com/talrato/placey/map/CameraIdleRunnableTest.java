/*
 * Exercises a map page's handling of camera stops against MapFake: each test sets fake.camera,
 * calls onCameraIdle and observes three outputs. These are the area queries (AreaMapPage) or the
 * markers MapFake shows (BackendMapPage), the camera-listener events collected in heard, and the
 * camera_idle local broadcasts collected in idles with their position_changed and level_changed
 * extras. open attaches the page through PageHost, hands it the map, copies the page's visible
 * rect into the fake screen, then registers both listeners. tearDown closes the host and then
 * either stops the backend or, when no backend was started, releases its locks.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A map page's camera stops (the map's idle listener, which runs CameraIdleRunnable): a stop on a
 * new tile or zoom queries the visible area, any other stop only redraws the markers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraIdleRunnableTest {
    /**
     * Null in tests that need no backend; tearDown branches on it.
     */
    private Backend backend;
    private final MapFake fake = new MapFake();
    private final List<Intent> idles = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        // The host is closed before the backend is stopped.
        PageHost.close();
        if (backend != null) backend.stop(); else Backend.releaseLocks();
    }

    private <T extends BaseMapPage> T open(T page) throws InterruptedException {
        PageHost h = PageHost.open();
        h.host.startFragment(page);
        h.page(page.getClass());
        page.onMapReady(fake.map);
        // The fake projects screen points around the camera using this rect, so it must match the
        // page's visible area before any stop.
        fake.screen = page.getVisibleRect();
        // Records each camera_idle broadcast, in order, so idles.get(n) is the nth stop.
        LocalBroadcast.register(page.getContext(), new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { idles.add(intent); }
        }, "camera_idle");
        // Logs each listener event as text, so its order can be compared as a whole.
        page.getCameraListeners().add(new BaseMapPage.OnCameraChangeListener() {
            @Override public void onCameraZoom(CameraPosition position, float zoom) { heard.add("zoom " + zoom); }
            @Override public void onCameraStateChanged(int level) { heard.add("level " + level); }
            @Override public void onCameraMoved(CameraPosition position, Point from, Point to) { heard.add("moved"); }
        });
        return page;
    }

    /**
     * Latitude is sent as y and longitude as x.
     */
    private static void addPlace(String id, String name, double lat, double lng) throws Exception {
        Backend.send("geo/add_poi", new JSONObject().put("poi", new JSONObject().put("place_id", id).put("name", name).put("y", lat).put("x", lng)));
    }

    @Test
    public void aStopOnANewTileQueriesTheAreaAndAStopInPlaceOnlyRedraws() throws Exception {
        backend = new Backend();
        Backend.signIn("map-user", "mapper");
        addPlace("tp101", "Taipei 101", 25.0340, 121.5645);
        addPlace("tokyo", "Tokyo Tower", 35.6586, 139.7454);
        BaseMapPageTest.BackendMapPage page = open(new BaseMapPageTest.BackendMapPage());

        fake.camera = new CameraPosition(new LatLng(25.035, 121.565), 17f, 0f, 0f);
        page.onCameraIdle();
        // The backend answers asynchronously, so this polls until the marker appears.
        PageHost.waitUntil(() -> fake.markerTitled("Taipei 101") != null);
        assertNull(fake.markerTitled("Tokyo Tower"));
        // A stop at a new spot reports zoom, then the whole level 17, then a move, in that order.
        assertEquals(List.of("zoom 17.0", "level 17", "moved"), heard);
        // Both extras are true for the first real stop.
        assertTrue(idles.get(0).getBooleanExtra("position_changed", false));
        assertTrue(idles.get(0).getBooleanExtra("level_changed", false));

        // a stop where the camera already was: no query (the new place stays unseen), the markers are redrawn 200 ms later
        addPlace("park", "Da'an Park", 25.0330, 121.5640);
        // Emptied so that only markers put back by the redraw count.
        fake.shown.clear();
        page.onCameraIdle();
        // 250 ms covers the redraw delay with a margin.
        PageHost.idle(250);
        // Only Taipei 101 is redrawn: without a query Da'an Park never reaches the map.
        assertEquals(List.of("Taipei 101"), titles());
        // The default is true, so false here proves the page set the extra to false.
        assertFalse(idles.get(1).getBooleanExtra("position_changed", true));
        assertFalse(idles.get(1).getBooleanExtra("level_changed", true));

        // onto the next tile: the area is queried again
        fake.camera = new CameraPosition(new LatLng(25.030, 121.560), 17f, 0f, 0f);
        page.onCameraIdle();
        // Da'an Park appearing proves a fresh query ran.
        PageHost.waitUntil(() -> fake.markerTitled("Da'an Park") != null);
        // The last listener event of the stop on the new tile is the move.
        assertEquals("moved", heard.get(heard.size() - 1));
    }

    @Test
    public void theFirstStopAtTileZeroZoomChangesAndAutoQueryDecideWhetherToQuery() throws Exception {
        BaseMapPageTest.AreaMapPage page = open(new BaseMapPageTest.AreaMapPage());

        // the first stop, at the grid's corner tile (0, 0): set up only, nothing queried
        fake.camera = new CameraPosition(new LatLng(84.0, -179.0), 2f, 0f, 0f);
        page.onCameraIdle();
        // 84 N, 179 W at zoom 2 falls in tile (0, 0), and a first stop there queries nothing.
        assertEquals(0, page.queried.size());
        // The zoom and level are still reported, but no move.
        assertEquals(List.of("zoom 2.0", "level 2"), heard);

        fake.camera = new CameraPosition(new LatLng(25.03, 121.56), 10f, 0f, 0f);
        page.onCameraIdle();
        // The second stop, at a new zoom near Taipei, queries once.
        assertEquals(1, page.queried.size());

        // a zoom change within the same level and tile still queries
        fake.camera = new CameraPosition(new LatLng(25.03, 121.56), 10.4f, 0f, 0f);
        page.onCameraIdle();
        // 10.4 keeps the level of 10 yet still counts as a change and queries.
        assertEquals(2, page.queried.size());

        // with auto-query off, not even a new tile queries
        page.setAutoQuery(false);
        fake.camera = new CameraPosition(new LatLng(35.68, 139.76), 10.4f, 0f, 0f);
        page.onCameraIdle();
        // Tokyo is a new tile, but with auto-query off the count stays at two.
        assertEquals(2, page.queried.size());
    }

    /**
     * Titles of the markers now shown, in the order MapFake put them.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (com.google.android.gms.maps.model.MarkerOptions m : fake.shown.values()) titles.add(m.getTitle());
        return titles;
    }
}
