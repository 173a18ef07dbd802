// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a track's format as read from the media.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int rotationDegrees;

    public Format(String sampleMimeType, int width, int height, int rotationDegrees) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }
}
