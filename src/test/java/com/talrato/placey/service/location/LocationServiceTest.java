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

        LocationService.Companion.setInstance(null);
        LocationService service = LocationService.getService(app);
        service.start(LocationService.Mode.FOREGROUND);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new LatLng(25.033, 121.565), service.getCurrentLatLng());
        // kept for the next start
        assertEquals(new LatLng(25.033, 121.565), UserPrefs.getInstance(app).getLastPosition());
    }
}
