// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): what a load was for (none kept).
package com.google.android.exoplayer2.source;

public final class MediaLoadData {
}
