/*
 * Covers how LocationService obtains and keeps positions, using Robolectric's location and
 * connectivity shadows. A simulated GPS fix becomes the current LatLng and is stored in UserPrefs.
 * The stored position answers an asynchronous request when the device is offline with no fix. The
 * nearby-places call filters the backend's points of interest around that position. Each test
 * resets UserPrefs and the service singleton first, so nothing from an earlier test carries over.
 */
package com.talrato.placey.service.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.base.prefs.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The position the location manager gives is the one the app reports and keeps. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void aFixFromTheLocationManagerBecomesTheCurrentPosition() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserPrefs.reset();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Clears the singleton so getService builds a service that registers with the shadow
        // manager set up above.
        LocationService.Companion.setInstance(null);
        LocationService service = LocationService.getService(app);
        service.start(LocationService.Mode.FOREGROUND);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Fix handling is posted to the main looper; idling runs it before the assertions read the
        // position.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new LatLng(25.033, 121.565), service.getCurrentLatLng());
        // kept for the next start
        assertEquals(new LatLng(25.033, 121.565), UserPrefs.getInstance(app).getLastPosition());
    }

    @Test
    public void offlineWithNoFixTheAskerGetsTheKeptPosition() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.reset();
        UserPrefs.getInstance(app).setLastPosition(25.033, 121.565);
        // A null active network means the device reports no connection.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocationService.Companion.setInstance(null);

        java.util.List<LatLng> answers = new java.util.ArrayList<>();
        // The answer is delivered through the main looper, hence the idle below; the list must
        // then hold exactly one answer.
        LocationService.getService(app).getLastLocationAsync(answers::add, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.List.of(new LatLng(25.033, 121.565)), answers);
    }

    @Test
    public void nearbyPlacesAreAskedAroundTheCurrentPosition() throws Exception {
        com.talrato.placey.service.Backend backend = new com.talrato.placey.service.Backend();
        try {
            com.talrato.placey.service.Backend.signIn("near", "near.by");
            // "Near" sits 0.001° from the kept position in each axis, about 150 m away, while
            // "Far" is about 2,100 km away. Only the first may come back; coordinates are sent as
            // strings, "y" for latitude and "x" for longitude.
            for (String[] p : new String[][] {{"Near", "25.034", "121.564"}, {"Far", "35.68", "139.76"}})
                com.talrato.placey.service.Backend.send("geo/add_poi", new org.json.JSONObject().put("poi",
                        new org.json.JSONObject().put("name", p[0]).put("y", p[1]).put("x", p[2])));
            Application app = RuntimeEnvironment.getApplication();
            UserPrefs.reset();
            // The kept position is the centre of the search, since no fix is simulated in this
            // test.
            UserPrefs.getInstance(app).setLastPosition(25.033, 121.565);
            LocationService.Companion.setInstance(null);

            java.util.List<com.talrato.placey.model.poi.GeoInfo> places =
                    com.talrato.placey.service.Backend.await(com.talrato.sdk.api.Geo.getNearbyPlaces(app));
            assertEquals(1, places.size());
            assertEquals("Near", places.get(0).place.name);
        } finally {
            // Stops the server even when an assertion fails, so its port and state are released.
            backend.stop();
        }
    }
}
