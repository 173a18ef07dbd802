// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): seek precision; kept by the player, which always seeks exactly.
package com.google.android.exoplayer2;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();
    public static final SeekParameters DEFAULT = EXACT;

    private SeekParameters() { }
}
