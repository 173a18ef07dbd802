// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a source for an HLS playlist and its segments.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {
    private HlsMediaSource() { }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        public MediaSource createMediaSource(MediaItem item) { return MediaSource.hls(item, dataSourceFactory); }
    }
}
