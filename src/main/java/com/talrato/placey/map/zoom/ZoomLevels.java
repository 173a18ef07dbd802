package com.talrato.placey.map.zoom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Map zoom for a distance on the ground: the zoom at which a circle of a
 * given radius fills the width of a phone map, and the bounds a distance spans around a point.
 */
public final class ZoomLevels {

    /** Metres per dp at the equator at zoom 0 (256 dp tiles). */
    private static final double METERS_PER_DP_AT_ZOOM_0 = 156543.03392;
    /** The width, in dp, of the map a circle must fill. */
    private static final double MAP_WIDTH_DP = 360.0;
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final double EARTH_RADIUS = 6371009.0;

    private ZoomLevels() {
    }

    /** The zoom at which a circle of radiusMeters fills a 360dp-wide map, within 2..21. */
    public static float toZoom(int radiusMeters) {
        if (radiusMeters <= 0)
            return MAX_ZOOM;
        double zoom = Math.log(METERS_PER_DP_AT_ZOOM_0 * MAP_WIDTH_DP / (2.0 * radiusMeters)) / Math.log(2);
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The bounds whose north-east corner lies distanceMeters from center along bearingDegrees and
     * whose south-west corner lies as far the opposite way.
     */
    public static LatLngBounds boundsOf(LatLng center, double distanceMeters, int bearingDegrees) {
        LatLng a = offset(center, distanceMeters, bearingDegrees);
        LatLng b = offset(center, distanceMeters, bearingDegrees + 180);
        return LatLngBounds.builder().include(a).include(b).build();
    }

    /** The point distanceMeters from `from` along a great circle heading bearingDegrees. */
    private static LatLng offset(LatLng from, double distanceMeters, double bearingDegrees) {
        double d = distanceMeters / EARTH_RADIUS;
        double heading = Math.toRadians(bearingDegrees);
        double lat = Math.toRadians(from.latitude), lng = Math.toRadians(from.longitude);
        double sinLat = Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(heading);
        double lat2 = Math.asin(sinLat);
        double lng2 = lng + Math.atan2(Math.sin(heading) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * sinLat);
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }
}
