// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): the track groups one renderer can play.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        this.length = groups.length;
    }

    public TrackGroup get(int index) { return groups[index]; }
}
