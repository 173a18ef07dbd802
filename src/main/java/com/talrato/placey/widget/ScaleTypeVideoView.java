/*
 * Wraps a VideoPlayer in a TextureView so one clip can be loaded, scaled, looped and played while
 * listeners follow along. Loading goes through setDataSourceFromPath, which marks the view as
 * preparing and loads the player. The player's prepared callback then fits the picture, moves the
 * state to prepared and runs a one-shot onPrepared action. start() plays at once if the clip is
 * prepared, and otherwise chains itself onto that action, so callers may start before the clip is
 * ready. The state field, the preparing flag and the play count are shared by all entry points,
 * and each state change and each stop is passed on to the VideoListener and PlaybackListener. The
 * texture hands its surface to the player when it appears, and each drawn frame reports the
 * position and percent played.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.talrato.placey.ui.post.player.VideoPlayer;

/**
 * A video surface for feeds, profiles and tutorials: plays one path
 * through a {@link VideoPlayer} (its own, or one given with setPlayer), muted or not, looping
 * forever or a number of times, scaled to fit or to fill (cropped), and reports
 * prepare/start/progress/stop/end to its listeners.
 */
public class ScaleTypeVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * FIT_CENTER is the default, and applyScaleType reads the current value again each time the
     * view size changes or the clip is prepared.
     */
    public enum ScaleType { FIT_CENTER, CENTER_CROP, FIT_XY }

    /** Playback events; a listener overrides the ones it needs (the names callers use for each). */
    public interface VideoListener {
        default void onPrepared() {}
        default void onVideoPrepared() {}
        default void onRenderStart() {}
        default void onFirstFrame() {}
        default void hideThumbnailDelayed() {}
        default void onVideoStart() {}
        default void onPlaybackStarted() {}
        default void onPositionChanged(int position) {}
        default void onProgress(int progress) {}
        default void onPlaybackProgress(int progress) {}
        default void onPlaybackStopped() {}
        default void onVideoEnd() {}
        default void onStateChanged(int state) {}
    }

    /** Start and stop only. */
    public interface PlaybackListener {
        default void onPlaybackStart() {}
        default void onPlaybackStarted() {}
        default void onPlaybackStop() {}
        default void onPlaybackStopped() {}
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnVideoCompletedListener {
        void onCompleted();
    }

    /**
     * These values go to onStateChanged, and setState is the only place that changes state and
     * tells the listener.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_ENDED = 5;

    /**
     * getPlayer creates this on first use and release sets it back to null, which is why most
     * methods check for null instead of calling getPlayer.
     */
    private VideoPlayer player;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    /**
     * An empty string means there is no clip, and prepare() does not load when path is empty.
     */
    private String path = "";
    private boolean looping;
    /**
     * loopLimit caps the total number of plays, not the number of repeats, and plays counts the
     * completions since the last data source was set.
     */
    private int loopLimit;
    private int plays;
    /**
     * This is true while a load is in flight and is cleared by the prepared callback; isReady
     * requires it to be false.
     */
    private boolean preparing;
    private int state = STATE_IDLE;
    /**
     * This action runs once on the next prepared callback, and start() may wrap it to start
     * playback afterwards.
     */
    private Runnable onPrepared;
    /** The pending end of a playSegment; a new segment or clip takes it back. */
    private final Runnable segmentStop = this::stopPlayback;
    private VideoListener videoListener;
    private PlaybackListener playbackListener;
    private OnVideoCompletedListener completedListener;

    public ScaleTypeVideoView(Context context) {
        this(context, null);
    }

    public ScaleTypeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public VideoPlayer getPlayer() {
        // Creating the player through setPlayer attaches the same callbacks and surface that an
        // injected player would get.
        if (player == null) setPlayer(new VideoPlayer(getContext()));
        return player;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
        // Auto play is switched off here, so this view's start() is the path that calls
        // player.start().
        player.setAutoPlay(false);
        player.setOnPreparedListener(mp -> {
            preparing = false;
            applyScaleType();
            setState(STATE_PREPARED);
            if (videoListener != null) { videoListener.onPrepared(); videoListener.onVideoPrepared(); }
            // The action is cleared before it runs, so an action that sets a new onPrepared while
            // running (for example through start()) keeps that new one.
            Runnable r = onPrepared;
            onPrepared = null;
            if (r != null) r.run();
        });
        player.setOnInfoListener((mp, what, extra) -> {
            // All three render-start callbacks fire together, only for the first-frame info code,
            // so a listener can use whichever name it overrides.
            if (what == VideoPlayer.MEDIA_INFO_VIDEO_RENDERING_START && videoListener != null) {
                videoListener.onRenderStart();
                videoListener.onFirstFrame();
                videoListener.hideThumbnailDelayed();
            }
            return false;
        });
        player.setOnCompletionListener(mp -> onPlaybackCompleted());
        // If the texture already exists, the surface is attached now; otherwise
        // onSurfaceTextureAvailable attaches it later.
        SurfaceTexture texture = getSurfaceTexture();
        if (texture != null) player.setSurface(new Surface(texture));
    }

    public ScaleType getScaleType() { return scaleType; }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScaleType();
    }

    /**
     * The texture stretches the video over the whole view; this scales it back to the video's
     * shape, fitted inside the view (FIT_CENTER) or filling it and cropped (CENTER_CROP); FIT_XY
     * leaves it stretched over the view.
     */
    private void applyScaleType() {
        // The video size is 0 until the player knows it, and in that case the early return below
        // leaves the picture untransformed.
        int videoWidth = player != null ? player.getVideoWidth() : 0;
        int videoHeight = player != null ? player.getVideoHeight() : 0;
        int width = getWidth();
        int height = getHeight();
        // setTransform(null) clears any earlier matrix, so FIT_XY, an unknown video size or a view
        // not yet laid out all show the video stretched over the whole view.
        if (scaleType == ScaleType.FIT_XY || videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            setTransform(null);
            return;
        }
        // Example with a 1080x1920 view and a 1920x1080 video: FIT_CENTER takes min(0.5625, 1.78)
        // = 0.5625 and CENTER_CROP takes max = 1.78.
        float fit = scaleType == ScaleType.CENTER_CROP
                ? Math.max((float) width / videoWidth, (float) height / videoHeight)
                : Math.min((float) width / videoWidth, (float) height / videoHeight);
        Matrix matrix = new Matrix();
        // The texture already fills the view, so each axis is scaled by the fitted size over the
        // view size, pivoting on the centre. In the example, FIT_CENTER gives 1.0 x 0.316, which
        // is a 607.5 px tall band; CENTER_CROP gives 3.16 x 1.0, which crops the sides.
        matrix.setScale(videoWidth * fit / width, videoHeight * fit / height, width / 2f, height / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scales depend on the view size, so they are recomputed after every resize.
        applyScaleType();
    }

    public String getPath() { return path; }

    public void setDataSource(String path) {
        setDataSourceFromPath(path, false);
    }

    public void setDataSource(Context context, Uri uri) {
        setDataSourceFromPath(uri.toString(), false);
    }

    public void setDataSourceFromPath(String path, boolean download) {
        setDataSourceFromPath(path, download, null);
    }

    public void setDataSourceFromPath(String path, String rotation, boolean download) {
        setDataSourceFromPath(path, rotation, download, null);
    }

    /** Loads path shown turned by rotation (degrees as text) and tells listener once it is ready. */
    public void setDataSourceFromPath(String path, String rotation, boolean download, OnPreparedListener listener) {
        try {
            // For example "90" gives 90, while null or "" gives 0, and text that is not a number
            // falls to the catch branch and also gives 0.
            getPlayer().setRotation(rotation == null || rotation.isEmpty() ? 0 : Integer.parseInt(rotation));
        } catch (NumberFormatException e) {
            getPlayer().setRotation(0);
        }
        // A null listener stays a null action, so the clear-and-run logic in the prepared callback
        // needs no extra case.
        setDataSourceFromPath(path, download, listener == null ? null : listener::onPrepared);
    }

    /** Loads path (a URL is streamed; download is the caller's cache choice) and runs onPrepared once it is ready. */
    public void setDataSourceFromPath(String path, boolean download, Runnable onPrepared) {
        // A stop posted by an earlier playSegment would otherwise cut the new clip short.
        removeCallbacks(segmentStop);
        this.path = path == null ? "" : path;
        this.onPrepared = onPrepared;
        // Resetting the count makes a loop limit apply to the new clip from its first play.
        plays = 0;
        preparing = true;
        setState(STATE_PREPARING);
        // this.path is never null at this point, because a null path was turned into an empty
        // string above.
        getPlayer().load(this.path, false);
    }

    public void setLooping(boolean looping) { setLooping(looping, 0); }

    /** Loops the clip; with times > 0 it stops after playing that many times. */
    public void setLooping(boolean looping, int times) {
        this.looping = looping;
        // For example, times = 3 plays the clip three times, because onPlaybackCompleted keeps
        // looping only while plays < 3. A value of 0 or less loops with no limit.
        this.loopLimit = times;
    }

    public boolean isLooping() { return looping; }

    public void setMute(boolean mute) { getPlayer().setMute(mute); }

    public void setPreparing(boolean preparing) { this.preparing = preparing; }

    public boolean isPreparing() { return preparing; }

    public boolean isPrepared() { return player != null && player.isPrepared(); }

    /**
     * isReady is true only when the player reports prepared and the preparing flag has also been
     * cleared, either by the prepared callback or by setPreparing.
     */
    public boolean isReady() { return isPrepared() && !preparing; }

    public boolean isPlaying() { return player != null && player.isPlaying(); }

    public long getDuration() { return player != null ? player.getDuration() : 0; }

    public long getCurrentPosition() { return player != null ? player.getCurrentPosition() : 0; }

    public void seekTo(long position) {
        if (player != null) player.seekTo(position);
    }

    public void prepare() {
        // prepare() loads only when there is a player, it is neither prepared nor already
        // preparing, and a path is set. It does not change state, and the prepared callback later
        // sets it.
        if (player != null && !player.isPrepared() && !player.isPreparing() && !path.isEmpty()) {
            preparing = true;
            player.load(path, false);
        }
    }

    /** Starts now when prepared, else as soon as the clip is. */
    public void start() {
        if (isPrepared()) {
            getPlayer().start();
            setState(STATE_PLAYING);
            if (videoListener != null) { videoListener.onVideoStart(); videoListener.onPlaybackStarted(); }
            if (playbackListener != null) { playbackListener.onPlaybackStart(); playbackListener.onPlaybackStarted(); }
        } else {
            // The earlier pending action runs first, so a listener passed to setDataSourceFromPath
            // still fires before playback begins.
            Runnable previous = onPrepared;
            onPrepared = () -> {
                if (previous != null) previous.run();
                start();
            };
            // If a load is already in flight, prepare() does nothing and the chained start runs
            // when that load finishes.
            prepare();
        }
    }

    public void play() { start(); }

    public void startPlayback() { start(); }

    /** Plays from start (ms) and stops after duration ms. */
    public void playSegment(long start, long duration) {
        // The earlier segment's stop is cancelled so it cannot end this segment early. The delay
        // runs from this call, not from the first frame.
        removeCallbacks(segmentStop);
        seekTo(start);
        start();
        postDelayed(segmentStop, duration);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            setState(STATE_PAUSED);
            notifyStopped();
        }
    }

    public void pausePlayback() { pause(); }

    public void stopPlayback() {
        // A pause counts as playing here, so a paused clip can still be stopped. In any other
        // state this is a no-op, so listeners hear no duplicate stop.
        if (player != null && (isPlaying() || state == STATE_PAUSED)) {
            player.stop();
            setState(STATE_IDLE);
            notifyStopped();
        }
    }

    public void stop() { stopPlayback(); }

    public void stopVideo() { stopPlayback(); }

    /** Back to no clip: the player stays for the next one. */
    public void reset() {
        // Stopping first lets listeners hear the stop before the player is reset and the pending
        // action is dropped.
        stopPlayback();
        if (player != null) player.reset();
        path = "";
        preparing = false;
        onPrepared = null;
        setState(STATE_IDLE);
    }

    public void release() {
        reset();
        if (player != null) {
            player.releaseAll();
            // Clearing the field makes the next getPlayer create a fresh player with new
            // callbacks.
            player = null;
        }
    }

    public void releasePlayer() { release(); }

    public void releasePlayback() { release(); }

    public void setListener(VideoListener listener) { videoListener = listener; }

    public void setListener(PlaybackListener listener) { playbackListener = listener; }

    public void setOnVideoCompletedListener(OnVideoCompletedListener listener) { completedListener = listener; }

    private void onPlaybackCompleted() {
        // The completion listener hears every pass, including the ones that loop.
        plays++;
        if (completedListener != null) completedListener.onCompleted();
        // A loop seeks back to 0 and restarts without changing state or telling the stop
        // listeners.
        if (looping && (loopLimit <= 0 || plays < loopLimit)) {
            player.seekTo(0);
            player.start();
            return;
        }
        setState(STATE_ENDED);
        if (videoListener != null) videoListener.onVideoEnd();
        notifyStopped();
    }

    private void notifyStopped() {
        if (videoListener != null) videoListener.onPlaybackStopped();
        if (playbackListener != null) { playbackListener.onPlaybackStop(); playbackListener.onPlaybackStopped(); }
    }

    private void setState(int newState) {
        state = newState;
        if (videoListener != null) videoListener.onStateChanged(newState);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player != null) player.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) player.setSurface(null);
        // Returning true lets the TextureView release the SurfaceTexture itself, once the player
        // has let go of the surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (videoListener != null && isPlaying()) {
            int position = (int) getCurrentPosition();
            long duration = getDuration();
            videoListener.onPositionChanged(position);
            if (duration > 0) {
                // For example, position 15000 and duration 60000 give 15000*100/60000 = 25. A
                // duration of 0 is skipped so there is no division by zero.
                int percent = (int) (position * 100 / duration);
                videoListener.onProgress(percent);
                videoListener.onPlaybackProgress(percent);
            }
        }
    }
}
