// Stand-in for the Google Mobile Ads SDK's MediaContent (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public interface MediaContent {
    float getDuration();

    float getAspectRatio();

    VideoController getVideoController();
}
