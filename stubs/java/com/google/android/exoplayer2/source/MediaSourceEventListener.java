// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): load events of a media source.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSourceEventListener {
    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                             MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) { }
}
