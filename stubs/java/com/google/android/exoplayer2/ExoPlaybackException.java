// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): the older
// name of a playback error.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends PlaybackException {
    public ExoPlaybackException(String message, Throwable cause) { super(message, cause); }
}
