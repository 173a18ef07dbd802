/*
 * Robolectric tests for PoiClusterManager. Nearby points are grouped at lower zooms, and each
 * group is led and placed by its heaviest point. Groups smaller than the configured minimum are
 * split into single markers. Adding a point with an existing id replaces the old one. Marker ids
 * bound to clusters route a tap either to the cluster listener or to the item listener. Each test
 * adds its clicks to a shared list in the order they happen.
 */
package com.talrato.placey.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.map.model.PointOfInterest;
import com.talrato.placey.map.utils.clustering.Cluster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Clustering the map's points by zoom, and where a tap on a marker goes. */
@RunWith(RobolectricTestRunner.class)
public class PoiClusterManagerTest {
    /**
     * Rebuilt in setUp with a minimum group size of 2 and 17 as the zoom where grouping stops.
     */
    private PoiClusterManager manager;
    /**
     * Both listener methods append here, so the tests can check which callback ran and in what
     * order.
     */
    private final List<Object> clicks = new ArrayList<>();

    // three places within ~150 m of each other in Taipei, one in Taichung
    private final PointOfInterest taipei101 = poi("p1", 25.0340, 121.5645, 2f);
    private final PointOfInterest cityHall = poi("p2", 25.0350, 121.5655, 5f);
    private final PointOfInterest xinyi = poi("p3", 25.0330, 121.5640, 1f);
    private final PointOfInterest taichung = poi("p4", 24.15, 120.67, 3f);

    /**
     * The weighting decides which point leads a group and where the group sits.
     */
    private static PointOfInterest poi(String id, double lat, double lng, float weight) {
        PointOfInterest p = new PointOfInterest();
        p.place.id = id;
        p.place.name = "place " + id;
        p.place.setPosition(new LatLng(lat, lng));
        p.place.weighting = weight;
        return p;
    }

    @Before
    public void setUp() {
        manager = new PoiClusterManager(new ClusterConfig(100, 2, 17f));
        manager.setOnClickListener(new PoiClusterManager.OnClickListener() {
            @Override public boolean onClusterClick(Cluster<PointOfInterest> cluster) { clicks.add(cluster); return true; }
            @Override public boolean onItemClick(PointOfInterest item) { clicks.add(item); return true; }
        });
        manager.addItems(Arrays.asList(taipei101, cityHall, xinyi, taichung));
    }

    @Test
    public void nearbyPointsShareAMarkerLedByTheHeaviestUntilTheLastClusteringZoom() {
        List<Cluster<PointOfInterest>> atCity = manager.cluster(10f);
        // At zoom 10 the three Taipei points form one group and Taichung stands alone, which gives
        // 2 clusters.
        assertEquals(2, atCity.size());
        // the heaviest leader first: the Taipei group (5) before Taichung (3)
        assertEquals(3, atCity.get(0).getSize());
        assertSame(cityHall, atCity.get(0).getLeader());
        assertEquals(cityHall.getPosition(), atCity.get(0).getPosition());
        assertSame(taichung, atCity.get(1).getLeader());

        List<Cluster<PointOfInterest>> atStreet = manager.cluster(17f);
        // At zoom 17 no grouping takes place, so each of the 4 points is its own cluster.
        assertEquals(4, atStreet.size());
        for (Cluster<PointOfInterest> c : atStreet) assertEquals(1, c.getSize());
    }

    @Test
    public void groupsSmallerThanTheMinimumStaySingleMarkers() {
        // A minimum of 4 is larger than the 3-point Taipei group, so all 4 points stay as single
        // markers.
        PoiClusterManager strict = new PoiClusterManager(new ClusterConfig(100, 4, 17f));
        strict.addItems(Arrays.asList(taipei101, cityHall, xinyi, taichung));
        assertEquals(4, strict.cluster(10f).size());
    }

    @Test
    public void aPointAddedAgainReplacesTheOldOne() {
        // It reuses Taichung's id "p4" with weight 9.
        PointOfInterest heavier = poi("p4", 24.15, 120.67, 9f);
        manager.addItems(Arrays.asList(heavier));
        // The item count stays 4, which shows the point replaced Taichung instead of being added.
        assertEquals(4, manager.getItems().size());
        // Weight 9 now beats City Hall's 5, so the Taichung cluster comes first.
        assertSame(heavier, manager.cluster(10f).get(0).getLeader());
    }

    @Test
    public void tapOnAClusterZoomsAndTapOnASinglePointOpensIt() {
        List<Cluster<PointOfInterest>> clusters = manager.cluster(10f);
        manager.bindMarker("m1", clusters.get(0));
        manager.bindMarker("m2", clusters.get(1));

        // m1 holds the 3-point group, so the tap goes to onClusterClick with that cluster. m2
        // holds Taichung alone, so its tap goes to onItemClick with the point itself.
        assertTrue(manager.onMarkerClick("m1", 10f));
        assertSame(clusters.get(0), clicks.get(0));
        assertTrue(manager.onMarkerClick("m2", 10f));
        assertSame(taichung, clicks.get(1));
    }

    @Test
    public void tapOnAClusterAtTheLastClusteringZoomOpensItsLeader() {
        Cluster<PointOfInterest> group = manager.cluster(10f).get(0);
        manager.bindMarker("m1", group);
        // At zoom 17 a tap on the bound group reaches onItemClick with its leader, City Hall,
        // instead of onClusterClick.
        manager.onMarkerClick("m1", 17f);
        assertSame(cityHall, clicks.get(0));
    }

    @Test
    public void markersNotOfThisLayerAreNotConsumed() {
        assertFalse(manager.onMarkerClick("other", 10f));
        assertTrue(clicks.isEmpty());
        manager.bindMarker("m1", manager.cluster(10f).get(0));
        // Clearing the items also drops the marker bindings, so a tap on m1 afterwards is not
        // consumed.
        manager.clearItems();
        assertNull(manager.findCluster("m1"));
        assertFalse(manager.onMarkerClick("m1", 10f));
    }
}
