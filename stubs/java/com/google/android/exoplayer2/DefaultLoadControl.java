// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): buffer sizes, kept but unused (the stand-in reads each source whole).
package com.google.android.exoplayer2;

public class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) { return this; }

        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
