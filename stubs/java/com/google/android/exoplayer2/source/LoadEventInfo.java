// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): details of a load (none kept).
package com.google.android.exoplayer2.source;

public final class LoadEventInfo {
}
