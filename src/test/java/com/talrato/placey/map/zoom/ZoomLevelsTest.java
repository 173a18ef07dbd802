package com.talrato.placey.map.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map zoom for a campaign area's radius, and the bounds a distance spans. */
@RunWith(RobolectricTestRunner.class)
public class ZoomLevelsTest {

    @Test
    public void eachDoublingOfTheRadiusZoomsOutOneLevelWithinTheMapsRange() {
        float z500 = ZoomLevels.toZoom(500);
        assertEquals(15.78, z500, 0.01);  // 1 km across fills a 360dp-wide map
        assertEquals(z500 - 1, ZoomLevels.toZoom(1000), 1e-4);
        assertEquals(z500 - 3, ZoomLevels.toZoom(4000), 1e-4);
        // no area, or a tiny one: the closest zoom; a continent: the farthest
        assertEquals(21f, ZoomLevels.toZoom(0), 0f);
        assertEquals(21f, ZoomLevels.toZoom(-5), 0f);
        assertEquals(21f, ZoomLevels.toZoom(1), 0f);
        assertEquals(2f, ZoomLevels.toZoom(50_000_000), 0f);
    }

    @Test
    public void theBoundsReachTheDistanceAlongTheBearingAndBackOnBothSidesOfTheDateLine() {
        for (LatLng center : new LatLng[]{new LatLng(25.03, 121.56), new LatLng(-33.86, 179.999)}) {
            LatLngBounds bounds = ZoomLevels.boundsOf(center, 2000, 45);
            assertTrue(bounds.contains(center));
            float[] d = new float[1];
            Location.distanceBetween(center.latitude, center.longitude, bounds.northeast.latitude, bounds.northeast.longitude, d);
            assertEquals(2000, d[0], 5);
            Location.distanceBetween(center.latitude, center.longitude, bounds.southwest.latitude, bounds.southwest.longitude, d);
            assertEquals(2000, d[0], 5);
        }
    }
}
