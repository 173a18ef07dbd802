/*
 * Drives a map page under Robolectric against a recording map: dynamic proxies of the maps
 * library's delegate interfaces sit under real GoogleMap and Marker objects, so each call the page
 * makes lands in the shared lists added, markers, calls and cameraUpdates. openPage hooks camera
 * updates first, then attaches the page to a host activity, then hands it the recording map
 * through onMapReady, so the page registers its listeners on the proxy. Tests then call
 * onCameraMoved and onMarkerClick directly and read back what the page asked of the map. One test
 * reads places from a Backend instance and the other from AreaMapPage's in-memory list.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.model.MapData;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.PageHost.HostActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A map page: the places of the visible area become markers clustered by zoom, and a tap on a
 * marker zooms into its cluster or hands its place to the page's callback. The map is the maps
 * library's own GoogleMap and Marker over a delegate that records what the page asks of it (the
 * library can't draw under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseMapPageTest {

    /** A map page whose area query answers like the backend: MapData through the app's PointOfInterestCallback. */
    public static class AreaMapPage extends BaseMapPage {
        /**
         * Every bounds the page asked the provider to query, in order; tests count these to tell a
         * fresh query from a redraw.
         */
        final List<LatLngBounds> queried = new ArrayList<>();
        /**
         * The places the query answers from, filled by openPage before the page is attached.
         */
        final List<GeoInfo> places = new ArrayList<>();

        @Override public int getLayoutResId() { return com.talrato.placey.R.layout.app_toast; }

        @Override public LocationProvider createLocationProvider() {
            return new LocationProvider(this) {
                @Override public void onQueryTiles(LatLngBounds bounds, LocationCallback<LocationResult> callback) {
                    queried.add(bounds);
                    MapData data = new MapData();
                    // Builds the reply within the same call, keeping a place only when the bounds
                    // contain it; e.g. the Taiwan bounds 21.9 to 25.4 N and 119.3 to 122.1 E keep
                    // p1, p2 and p3 and drop far at 35.68 N.
                    for (GeoInfo g : places) if (bounds.contains(g.getPosition())) data.geoList.add(g);
                    new PointOfInterestCallback(callback).onCompleted(data);
                }
            };
        }
    }

    /** A map page with the default provider: the backend's places and posts of the area. */
    public static class BackendMapPage extends BaseMapPage {
        @Override public int getLayoutResId() { return com.talrato.placey.R.layout.app_toast; }
    }

    /**
     * Options of the markers on the recording map, in add order; emptied when the page clears the
     * map, so after a clear it holds only later markers.
     */
    final List<MarkerOptions> added = new ArrayList<>();
    /**
     * Marker delegates index-aligned with added: entry i was made from added.get(i), which is how
     * the tests pick a marker by its title's index.
     */
    final List<zzt> markers = new ArrayList<>();
    /**
     * Name of every map-delegate method the page invoked, never cleared, used to check listener
     * registration and animateCamera.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * One entry per newLatLngZoom update, written as lat,lng@zoom with four and one decimals.
     */
    private final List<String> cameraUpdates = new ArrayList<>();

    /** The library's camera-update factory, made to describe each update instead of asking Play services. */
    void initCameraUpdates() {
        // Runs before the activity and page exist, so any camera update the page builds goes
        // through this proxy.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(ICameraUpdateFactoryDelegate.class.getClassLoader(),
                new Class[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("newLatLngZoom")) {
                        LatLng target = (LatLng) args[0];
                        String update = String.format(java.util.Locale.ROOT, "%.4f,%.4f@%.1f", target.latitude, target.longitude, (Float) args[1]);
                        cameraUpdates.add(update);
                        // Returns an ObjectWrapper, the type the library expects back from a
                        // camera-update delegate.
                        return ObjectWrapper.wrap(update);
                    }
                    // other camera moves (the page's own, e.g. to the last known location) are not recorded
                    return ObjectWrapper.wrap(method.getName());
                }));
    }

    /**
     * The marker answers position and title from the options it was added with; its id also serves
     * as its hash, and equality is proxy identity.
     */
    private zzt markerDelegate(String id, MarkerOptions options) {
        return (zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class[]{zzt.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId": return id;
                case "getPosition": return options.getPosition();
                case "getTitle": return options.getTitle();
                case "hashCode": return id.hashCode();
                case "equals": return proxy == args[0];
                case "toString": return "marker " + id;
                // Any other call gets a value of the right type: false, the id's hash for int, 0f,
                // or null.
                default: return method.getReturnType() == boolean.class ? (Object) false
                        : method.getReturnType() == int.class ? (Object) id.hashCode()
                        : method.getReturnType() == float.class ? (Object) 0f : null;
            }
        });
    }

    /**
     * Each delegate call is logged by name into calls before it is answered.
     */
    GoogleMap recordingMap() {
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "addMarker": {
                            MarkerOptions options = (MarkerOptions) args[0];
                            added.add(options);
                            // Ids follow the current list size (m0, m1...), so after a clear they
                            // start again at m0.
                            zzt m = markerDelegate("m" + markers.size(), options);
                            markers.add(m);
                            return m;
                        }
                        // Both lists are emptied together to keep them index-aligned.
                        case "clear": added.clear(); markers.clear(); return null;
                        // The camera is fixed at zoom 10 near Taipei whatever the page asks; an
                        // animateCamera call does not change it.
                        case "getCameraPosition": return new CameraPosition(new LatLng(25.03, 121.56), 10f, 0f, 0f);
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "recording map";
                        default: return method.getReturnType() == boolean.class ? (Object) false
                                : method.getReturnType() == int.class ? (Object) 0
                                : method.getReturnType() == float.class ? (Object) 0f : null;
                    }
                });
        // The library's own GoogleMap wraps the delegate, so the page goes through the library's
        // Java layer.
        return new GoogleMap(delegate);
    }

    /**
     * weight becomes place.weighting; the clustering test expects the shared Taipei marker to
     * carry p2's title, p2 (5) being heavier than p1 (2).
     */
    private static GeoInfo place(String id, double lat, double lng, float weight) {
        GeoInfo g = new GeoInfo();
        g.place.id = id;
        g.place.name = "place " + id;
        g.place.setPosition(new LatLng(lat, lng));
        g.place.weighting = weight;
        return g;
    }

    /**
     * Order matters: camera updates are hooked first, commitNow attaches the page synchronously,
     * and only then does onMapReady hand it the recording map.
     */
    private AreaMapPage openPage() {
        initCameraUpdates();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        AreaMapPage page = new AreaMapPage();
        // p1 and p2 lie about 0.001 degrees apart near Taipei, p3 near Taichung, far near Tokyo.
        page.places.addAll(Arrays.asList(
                place("p1", 25.0340, 121.5645, 2f), place("p2", 25.0350, 121.5655, 5f),
                place("p3", 24.15, 120.67, 3f), place("far", 35.68, 139.76, 9f)));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "map").commitNow();
        page.onMapReady(recordingMap());
        return page;
    }

    @Test
    public void placesOfTheVisibleAreaComeFromTheBackend() throws Exception {
        // Stopped in the finally block, so it ends even when an assertion fails.
        Backend backend = new Backend();
        try {
            // Signs in before any request is sent.
            Backend.signIn("map-user", "mapper");
            // Each row is id, name, latitude, longitude; latitude goes out as y and longitude as
            // x.
            for (String[] p : new String[][]{{"tp101", "Taipei 101", "25.0340", "121.5645"}, {"tc", "Taichung Park", "24.1440", "120.6840"},
                    {"tokyo", "Tokyo Tower", "35.6586", "139.7454"}}) {
                Backend.send("geo/add_poi", new JSONObject().put("poi",
                        new JSONObject().put("place_id", p[0]).put("name", p[1]).put("y", p[2]).put("x", p[3])));
            }
            initCameraUpdates();
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            BackendMapPage page = new BackendMapPage();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page, "map").commitNow();
            page.onMapReady(recordingMap());
            List<PointOfInterest> opened = new ArrayList<>();
            page.setOnPoiClickCallback(opened::add);

            LatLngBounds taiwan = new LatLngBounds(new LatLng(21.9, 119.3), new LatLng(25.4, 122.1));
            // Zoom 12 centred at 24.6 N, 120.9 E over the Taiwan bounds, which hold Taipei 101 and
            // Taichung Park but not Tokyo Tower.
            page.onCameraMoved(12f, 24.6, 120.9, taiwan);
            // The backend answers off the test thread, so this polls until both markers are added.
            Backend.waitFor(() -> added.size() == 2);
            List<String> titles = new ArrayList<>();
            for (MarkerOptions m : added) titles.add(m.getTitle());
            assertTrue(titles.containsAll(Arrays.asList("Taipei 101", "Taichung Park")));

            // added and markers share indexes, so the title's index finds the Taichung marker's
            // delegate.
            int taichung = titles.indexOf("Taichung Park");
            page.onMarkerClick(new Marker(markers.get(taichung)));
            // A marker of a single place goes to the page's callback instead of zooming.
            assertEquals("tc", opened.get(0).getId());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void visibleAreaBecomesMarkersClusteredByZoomAndTapsRoute() {
        AreaMapPage page = openPage();
        List<PointOfInterest> opened = new ArrayList<>();
        page.setOnPoiClickCallback(opened::add);
        // onMapReady must have registered both listeners on the map delegate.
        assertTrue(calls.contains("setOnMarkerClickListener"));
        assertTrue(calls.contains("setOnCameraIdleListener"));

        // Taiwan in view at zoom 10: Tokyo is outside, the two Taipei places share a marker
        LatLngBounds taiwan = new LatLngBounds(new LatLng(21.9, 119.3), new LatLng(25.4, 122.1));
        // true reports that this move started a query.
        assertTrue(page.onCameraMoved(10f, 24.6, 120.9, taiwan));
        // Runs work posted to the main looper so the reply's markers are placed before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(taiwan), page.queried);
        // Two markers: the Taipei pair shares one, titled after p2 with snippet 2, and Taichung
        // has its own.
        assertEquals(2, added.size());
        assertEquals("place p2", added.get(0).getTitle());
        assertEquals("2", added.get(0).getSnippet());

        // a tap on the Taipei cluster zooms in (the camera is asked to move), on Taichung opens it
        assertTrue(page.onMarkerClick(new Marker(markers.get(0))));
        assertTrue(calls.contains("animateCamera"));
        // The tap zooms to p2's position at 12.0, two levels above the zoom 10 the recording map
        // reports.
        assertEquals(Arrays.asList("25.0350,121.5655@12.0"), cameraUpdates);
        assertTrue(opened.isEmpty());
        assertTrue(page.onMarkerClick(new Marker(markers.get(1))));
        assertEquals("p3", opened.get(0).getId());

        // moving within the same tile and level does not query again, it only redraws
        assertFalse(page.onCameraMoved(10.3f, 24.61, 120.91, taiwan));
        // Still the single query from the first move.
        assertEquals(1, page.queried.size());

        // closer in, the same points split into their own markers
        page.onCameraMoved(17f, 25.034, 121.5645, new LatLngBounds(new LatLng(25.03, 121.56), new LatLng(25.04, 121.57)));
        shadowOf(Looper.getMainLooper()).idle();
        // The new tile and level cause a second query.
        assertEquals(2, page.queried.size());
        assertEquals(3, added.size());
        assertTrue(page.onMarkerClick(new Marker(markers.get(0))));
        // The first marker now holds p2 alone, so the tap reaches the callback as its second
        // entry.
        assertEquals("p2", opened.get(1).getId());
    }
}
