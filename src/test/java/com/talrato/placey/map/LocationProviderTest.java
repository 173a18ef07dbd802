/*
 * Checks LocationProvider's one-query-at-a-time queueing with a subclass that records each
 * onQueryTiles call and keeps its callback open until answer is called. Three queries are issued
 * back to back: only the first reaches onQueryTiles, the second is dropped, and answering the
 * first starts the third.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talrato.placey.map.model.PointOfInterest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One area query at a time: areas asked for meanwhile collapse into the latest, run once the current one answers. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    /**
     * A one-degree box from (lat, 0) to (lat + 1, 1); LatLngBounds compares by value, so equal
     * arguments give equal areas.
     */
    private static LatLngBounds area(double lat) {
        return new LatLngBounds(new LatLng(lat, 0), new LatLng(lat + 1, 1));
    }

    /** Answers only when told to, so a query stays running. */
    private static class SlowProvider extends LocationProvider {
        final List<LatLngBounds> asked = new ArrayList<>();
        /**
         * Callbacks not yet answered, oldest first.
         */
        final List<LocationCallback<LocationResult>> open = new ArrayList<>();

        SlowProvider() { super(null); }

        @Override
        public void onQueryTiles(LatLngBounds bounds, LocationCallback<LocationResult> callback) {
            asked.add(bounds);
            open.add(callback);
        }

        /**
         * Answers the oldest open query with these points as majors and removes it from open.
         */
        void answer(PointOfInterest... points) {
            open.remove(0).accept(new LocationResult.LocationResultBuilder().setMajors(Arrays.asList(points)).build());
        }
    }

    @Test
    public void areasAskedWhileAQueryRunsCollapseIntoTheLatest() {
        SlowProvider provider = new SlowProvider();
        List<LocationProvider.LocationResult> results = new ArrayList<>();
        provider.query(area(1), results::add);
        provider.query(area(2), results::add);
        provider.query(area(3), results::add);
        assertEquals(Arrays.asList(area(1)), provider.asked);
        // area(3) is waiting while area(1) runs.
        assertTrue(provider.hasPendingQuery());

        provider.answer();
        // Answering area(1) starts area(3); area(2) was replaced and never asked.
        assertEquals(Arrays.asList(area(1), area(3)), provider.asked);
        assertFalse(provider.hasPendingQuery());
        provider.answer();
        // Two results, from area(1) and area(3); area(2)'s callback is never called.
        assertEquals(2, results.size());
    }
}
