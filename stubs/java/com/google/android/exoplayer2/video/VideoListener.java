// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): video size
// and first-frame callbacks.
package com.google.android.exoplayer2.video;

public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) { }

    default void onRenderedFirstFrame() { }
}
