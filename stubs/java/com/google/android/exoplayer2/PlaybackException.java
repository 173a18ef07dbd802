// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): the error handed to Player.Listener.onPlayerError.
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) { super(message, cause); }
}
