package com.talrato.placey.map.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The map pages' tile and viewport math: zoom to level, a position to its tile, tile corners, the tiles an area covers. */
@RunWith(RobolectricTestRunner.class)
public class MapTileCalculatorTest {

    @Test
    public void levelIsTheWholeZoomKeptWithinTheGrid() {
        assertEquals(14, MapTileCalculator.getLevel(14.7f));
        assertEquals(14, MapTileCalculator.getLevel(14.0f));
        assertEquals(0, MapTileCalculator.getLevel(-3f));
        assertEquals(MapTileCalculator.MAX_LEVEL, MapTileCalculator.getLevel(30f));
    }

    @Test
    public void positionFallsInTheTileCountedFromTheNorthWest() {
        assertEquals(new Point(0, 0), MapTileCalculator.getTilePoint(0, 25.03, 121.56));
        // level 1: four tiles, x east of Greenwich = 1, y south of the equator = 1
        assertEquals(new Point(1, 0), MapTileCalculator.getTilePoint(1, 10, 10));
        assertEquals(new Point(0, 1), MapTileCalculator.getTilePoint(1, -10, -10));
        // Taipei 101 at level 14 (the standard slippy-map tile)
        assertEquals(new Point(13724, 7014), MapTileCalculator.getTilePoint(14, 25.0340, 121.5645));
    }

    @Test
    public void edgesOfTheWorldStayInsideTheGrid() {
        // 180E is the east edge of the last column, not a column of its own
        assertEquals(3, MapTileCalculator.getTilePoint(2, 0, 180).x);
        assertEquals(0, MapTileCalculator.getTilePoint(2, 0, -180).x);
        // the poles lie beyond the Mercator square: the top and bottom rows
        assertEquals(0, MapTileCalculator.getTilePoint(2, 89.9, 0).y);
        assertEquals(3, MapTileCalculator.getTilePoint(2, -90, 0).y);
    }

    @Test
    public void tileBoundsHoldThePositionsOfThatTile() {
        LatLng taipei = new LatLng(25.0340, 121.5645);
        Point tile = MapTileCalculator.getTilePoint(14, taipei.latitude, taipei.longitude);
        LatLngBounds bounds = MapTileCalculator.getTileBounds(14, tile);
        assertTrue(bounds.contains(taipei));
        // the neighbour to the east starts where this one ends
        LatLngBounds east = MapTileCalculator.getTileBounds(14, new Point(tile.x + 1, tile.y));
        assertEquals(bounds.northeast.longitude, east.southwest.longitude, 1e-9);
    }

    @Test
    public void areaCoversItsTilesRowByRowAndWrapsAtTheAntimeridian() {
        LatLngBounds area = new LatLngBounds(new LatLng(-10, -10), new LatLng(10, 10));
        assertEquals(Arrays.asList(new Point(0, 0), new Point(1, 0), new Point(0, 1), new Point(1, 1)),
                MapTileCalculator.getTilesIn(1, area));

        LatLngBounds pacific = new LatLngBounds(new LatLng(1, 170), new LatLng(2, -170));
        List<Point> tiles = MapTileCalculator.getTilesIn(3, pacific);
        assertEquals(Arrays.asList(new Point(7, 3), new Point(0, 3)), tiles);
    }

    @Test
    public void zoomIsRoundedHalfUpToOneDecimal() {
        assertEquals(14.3f, MapGeoUtils.roundTo(14.25, 1), 0f);
        assertEquals(14.2f, MapGeoUtils.roundTo(14.24, 1), 0f);
        assertEquals(15f, MapGeoUtils.roundTo(14.96, 1), 0f);
    }
}
