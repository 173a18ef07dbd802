/*
 * Plays a video inside a view by wrapping a VideoPlayer in a TextureView. The constructor creates
 * one looping player. Setters pass path, volume, looping and a VideoListener on to it, and getters
 * read back position, duration, path and resolution, or return 0 or null once the player is gone.
 * Player state changes arrive through playerListener and go to the completion, error and preparing
 * callbacks stored in fields. The player gets an output Surface only from the listener installed
 * on a size change, and detaching from the window releases the player for good, since nothing
 * creates it again.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.talrato.app.log.Logger;
import com.talrato.placey.base.VideoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

public class VideoTextureView extends TextureView {

    private static final String TAG = VideoTextureView.class.getSimpleName();

    /**
     * Created once in the constructor and set to null by releasePlayer; every public method checks
     * for null, so calls made after detaching are ignored.
     */
    private VideoPlayer player;
    private VideoPlayer.OnCompletionListener<VideoTextureView> completionListener;
    private VideoPlayer.OnErrorListener<VideoTextureView> errorListener;
    private VideoPlayer.OnPreparingListener<VideoTextureView> preparingListener;
    /**
     * Kept in a field so that a listener set at any time reaches the player; while the constructor
     * runs it is still null.
     */
    private VideoListener videoListener;

    /**
     * The callback fields are read when each event arrives, so listeners set after construction
     * still take effect.
     */
    private final VideoPlayer.PlayerListener playerListener =
            new VideoPlayer.PlayerListener() {
                @Override
                public void onPlayerError(ExoPlaybackException err) {
                    Logger.error(TAG, "onPlayerError: " + err);
                    if (errorListener != null)
                        errorListener.onError(VideoTextureView.this, err);
                }

                @Override
                public void onPlayerStateChanged(int state) {
                    switch (state) {
                        // An idle player is reported to the preparing callback.
                        case ExoPlayer.STATE_IDLE:
                            // The hex hash code tells apart log lines from several views playing
                            // at once.
                            Logger.debug(TAG, "[ExoPlayer] onPlayerStateChanged:" + Integer.toHexString(VideoTextureView.this.hashCode()) + ": STATE_IDLE");
                            if (preparingListener != null)
                                preparingListener.onPreparing(VideoTextureView.this);
                            break;
                        // Only the ended state reaches the completion callback; buffering and
                        // ready are just logged.
                        case ExoPlayer.STATE_ENDED:
                            Logger.debug(TAG, "[ExoPlayer] onPlayerStateChanged:" + Integer.toHexString(VideoTextureView.this.hashCode()) + ": STATE_ENDED");
                            if (completionListener != null)
                                completionListener.onCompletion(VideoTextureView.this);
                            break;
                        case ExoPlayer.STATE_BUFFERING:
                            Logger.debug(TAG, "[ExoPlayer] onPlayerStateChanged:" + Integer.toHexString(VideoTextureView.this.hashCode()) + ": STATE_BUFFERING");
                            break;
                        case ExoPlayer.STATE_READY:
                            Logger.debug(TAG, "[ExoPlayer] onPlayerStateChanged:" + Integer.toHexString(VideoTextureView.this.hashCode()) + ": STATE_READY");
                            break;
                        default:
                            Logger.debug(TAG, "[ExoPlayer] onPlayerStateChanged:" + Integer.toHexString(VideoTextureView.this.hashCode()) + ": " + state);
                            break;
                    }
                }
            };

    public VideoTextureView(Context context) {
        this(context, null);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    private void initPlayer() {
        if (player == null) {
            player = new VideoPlayer(getContext());
            player.setLooping(true);
            player.setPlayerListener(playerListener);
            // This always passes null here, because initPlayer runs from the constructor before
            // any listener can be set; setVideoListener delivers the real one.
            player.setVideoListener(videoListener);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Returns 0 once the player has been released.
     */
    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public String getVideoPath() {
        return player != null ? player.getVideoPath() : null;
    }

    public Rect getVideoResolution() {
        return player != null ? player.getVideoResolution() : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Skipped in the layout editor preview. Otherwise the player is released and initPlayer is
        // never called again, so this view stays silent if it is attached again.
        if (!isInEditMode())
            releasePlayer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.debug(TAG, "onSizeChanged { " + w + "x" + h + ", " + oldw + "x" + oldh + " }");
        super.onSizeChanged(w, h, oldw, oldh);

        // The player gets its Surface only through this listener, so nothing is drawn until a size
        // change has installed it; each later size change replaces the previous listener.
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int x, int y) {
                if (player != null)
                    player.setSurface(new Surface(st));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int x, int y) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (player != null)
                    player.clearSurface();
                // Returning true lets the TextureView release the SurfaceTexture itself, after the
                // player has been cut off from it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    public void setLooping(boolean looping) {
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setMute(boolean mute) {
        // Mute sets volume 0 and unmute sets full volume 1; any earlier level is not restored.
        if (player != null)
            player.setVolume(mute ? 0 : 1);
    }

    public void setOnCompletionListener(VideoPlayer.OnCompletionListener<VideoTextureView> l) {
        completionListener = l;
    }

    public void setOnErrorListener(VideoPlayer.OnErrorListener<VideoTextureView> l) {
        errorListener = l;
    }

    public void setOnPreparingListener(VideoPlayer.OnPreparingListener<VideoTextureView> l) {
        preparingListener = l;
    }

    public void setVideoListener(VideoListener l) {
        videoListener = l;
        if (player != null)
            player.setVideoListener(videoListener);
    }

    public void setVideoPath(String path) {
        if (player != null)
            player.setVideoPath(path);
    }

    /**
     * The uri must not be null; it is converted to its string form and handled like a plain path.
     */
    public void setVideoPath(Uri uri) {
        if (player != null)
            player.setVideoPath(uri.toString());
    }
}
