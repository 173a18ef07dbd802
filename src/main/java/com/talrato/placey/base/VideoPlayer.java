/*
 * Wraps one ExoPlayer so a view can play one video file at a time. setVideoPath loads a
 * progressive source and starts playing. Any later path replaces the whole player with a newly
 * built one. Looping, volume and surface are kept in fields so that newPlayer can apply them again
 * to each replacement. The listener added in newPlayer passes every playback state to the player
 * listener, and on reaching ready it sends the size and rotation to the video listener. Listeners
 * are read when events fire, so they may be set before or after a path.
 */
package com.talrato.placey.base;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.video.VideoListener;

/**
 * One video file on an ExoPlayer for a plain video view (VideoTextureView's):
 * a path given starts loading and plays once ready; state changes and errors go to the player
 * listener, the video's size to the video listener once it is known.
 */
public class VideoPlayer {

    /**
     * States passed here are ExoPlayer's Player.STATE_* values, one call per change; errors always
     * arrive as ExoPlaybackException.
     */
    public interface PlayerListener {
        void onPlayerError(ExoPlaybackException err);

        void onPlayerStateChanged(int state);
    }

    public interface OnCompletionListener<T> {
        void onCompletion(T view);
    }

    public interface OnErrorListener<T> {
        void onError(T view, ExoPlaybackException err);
    }

    public interface OnPreparingListener<T> {
        void onPreparing(T view);
    }

    private final Context context;
    /**
     * Not final: setVideoPath releases this player and builds a new one when a path was already
     * set.
     */
    private ExoPlayer player;
    private String videoPath;
    private boolean looping;
    private float volume = 1f;
    private Surface surface;
    private PlayerListener playerListener;
    private VideoListener videoListener;

    public VideoPlayer(Context context) {
        this.context = context;
        player = newPlayer();
    }

    /**
     * Applies the stored repeat mode, volume and surface before use, so a replacement player
     * starts with the settings made on the one before it.
     */
    private ExoPlayer newPlayer() {
        ExoPlayer p = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
        p.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        p.setVolume(volume);
        p.setVideoSurface(surface);
        p.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The format is read at ready time because width, height and rotation are known
                // only once the source is prepared; the pixel ratio sent is always 1.
                Format format = p.getVideoFormat();
                if (state == Player.STATE_READY && format != null && videoListener != null)
                    videoListener.onVideoSizeChanged(format.width, format.height, format.rotationDegrees, 1f);
                if (playerListener != null) playerListener.onPlayerStateChanged(state);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Other PlaybackException types are wrapped, keeping their message and the
                // original as the cause, so listeners see one error type.
                if (playerListener != null)
                    playerListener.onPlayerError(error instanceof ExoPlaybackException ? (ExoPlaybackException) error
                            : new ExoPlaybackException(error.getMessage(), error));
            }
        });
        return p;
    }

    /** Plays the file (a path or URI) from its start, in place of the one set before. */
    public void setVideoPath(String path) {
        // A source added to a player that already has one would be queued after it, so a second
        // path releases the player and starts on a new one; the first path uses the player built
        // in the constructor.
        if (videoPath != null) {
            player.release();
            player = newPlayer();
        }
        videoPath = path;
        player.addMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context))
                .createMediaSource(MediaItem.fromUri(Uri.parse(path))));
        player.prepare();
        player.play();
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Stored as well as applied, so the next player built by newPlayer keeps it; looping repeats
     * the single item.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        player.setVideoSurface(surface);
    }

    public void clearSurface() {
        setSurface(null);
    }

    public void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    /** The video's size (0, 0, width, height) once it is known, else null. */
    public Rect getVideoResolution() {
        // Null while the player has no video format yet, for example right after setVideoPath.
        Format format = player.getVideoFormat();
        return format == null ? null : new Rect(0, 0, format.width, format.height);
    }

    public void release() {
        player.release();
    }
}
