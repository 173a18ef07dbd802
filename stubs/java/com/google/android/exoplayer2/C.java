// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): constants the player code reads.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int CONTENT_TYPE_DASH = 0;
    public static final int CONTENT_TYPE_SS = 1;
    public static final int CONTENT_TYPE_HLS = 2;
    public static final int CONTENT_TYPE_RTSP = 3;
    public static final int CONTENT_TYPE_OTHER = 4;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_AUDIO = 1;

    private C() { }
}
