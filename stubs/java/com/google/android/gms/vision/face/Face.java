// Stand-in for play-services-vision's Face (Google's on-device face detector is not served here):
// a detected face with its landmarks and head angles. The stand-in detector never finds one.
// Called members only.
package com.google.android.gms.vision.face;

import java.util.List;

public class Face {
    private final List<Landmark> landmarks;
    private final float eulerY;
    private final float eulerZ;

    Face(List<Landmark> landmarks, float eulerY, float eulerZ) {
        this.landmarks = landmarks;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }

    public float getEulerY() {
        return eulerY;
    }

    public float getEulerZ() {
        return eulerZ;
    }
}
