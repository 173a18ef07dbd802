// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a source for one media file (MP4).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource {
    private ProgressiveMediaSource() { }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        public MediaSource createMediaSource(MediaItem item) { return new MediaSource(item, dataSourceFactory, false); }
    }
}
