// Stand-in for play-services-vision's Landmark (Google's on-device face detector is not served
// here): one point of a detected face. Called members only.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    private final PointF position;

    Landmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
