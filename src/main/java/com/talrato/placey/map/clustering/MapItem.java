package com.talrato.placey.map.clustering;

import com.google.android.gms.maps.model.LatLng;

/** Something placed on the map that clustering can group: where it is, its label, and its weight (heavier items lead a cluster). */
public interface MapItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();

    float getWeight();
}
