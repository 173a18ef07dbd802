/*
 * Wraps one android MediaPlayer so that pages drive it through IMediaPlayer calls. load resets the
 * media player, sets the path and prepares it asynchronously. The prepared callback starts
 * playback only when autoPlay is set and no owner holds the player. A start call made before
 * preparation only sets autoPlay, so playback waits for that callback. A play range is kept in two
 * ways: a 50 ms poll on the main looper, and a restart on completion. The surface, mute and
 * looping settings live in fields, so reset can apply them again to the fresh media player.
 */
package com.talrato.placey.ui.post.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.ksyun.media.player.IMediaPlayer;
import com.talrato.placey.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's video player: one android MediaPlayer behind the player calls the pages make. Owners
 * (views or tags) may hold it paused; it plays again once the last holder lets go.
 */
public class VideoPlayer implements IMediaPlayer {

    /**
     * This is the class's own error interface, and it receives this player as mp. load reports
     * failures from setDataSource or prepareAsync through it as MEDIA_ERROR_UNKNOWN with extra 0.
     */
    public interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /**
     * The media info listener passes 0 for both min and max, and forwards what and extra
     * unchanged.
     */
    public interface OnVideoInfoListener {
        void onInfo(IMediaPlayer mp, int what, int min, int extra, int max);
    }

    /**
     * The media player is created once per VideoPlayer; every reload reuses it through reset.
     */
    private final MediaPlayer media = new MediaPlayer();
    private final int id;
    /**
     * Owners holding the player paused. Because this is a set, pausing twice with the same owner
     * still needs only one resume(owner).
     */
    private final Set<Object> holders = new HashSet<>();
    private String dataSource = "";
    /**
     * preparing is true from prepareAsync until the prepared or error callback. prepared gates
     * every media call that needs a prepared player. started is this class's own playing flag,
     * cleared by pause, stop, completion, reset and release.
     */
    private boolean preparing, prepared, firstFrameReady, mute, autoPlay = true, started, looping;
    /**
     * -1 means no range. Code checks only rangeEnd < 0 to decide that no range is set.
     */
    private long rangeStart = -1, rangeEnd = -1;
    /**
     * Runs rangeCheck on the main thread, the same thread as the media callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** While a play range is set and the player plays: back to the range start once past its end. */
    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            // The poll stops rescheduling itself once playback is not started, so a pause ends it;
            // start and setPlayRange post it again.
            if (rangeEnd < 0 || !started) return;
            // For example, with the range 2000–5000 and the position at 5030, it seeks back to
            // 2000. Because the position is only read every 50 ms, playback can run up to about 50
            // ms past the end.
            if (getCurrentPosition() >= rangeEnd) seekTo(rangeStart);
            handler.postDelayed(this, 50);
        }
    };
    private int rotation;
    /**
     * The last surface given to setSurface; reset and refresh apply it to the media player again.
     */
    private Surface surface;
    /** The surface attachSurface made; released when replaced or detached (others belong to their makers). */
    private Surface ownSurface;
    /**
     * detach acts only for this view, so a page that was unbound earlier can't pause or unhook the
     * player that another page now shows.
     */
    private View boundView;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnVideoInfoListener videoInfoListener;

    /**
     * The media listeners are set once and forward to replaceable fields, so the setters can
     * change the listeners at any time without touching the media player.
     */
    public VideoPlayer(Context context, int id) {
        this.id = id;
        media.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            if (preparedListener != null) preparedListener.onPrepared(this);
            // If an owner holds the player, it stays paused here until the last resume(owner).
            if (autoPlay && holders.isEmpty()) start();
        });
        media.setOnInfoListener((mp, what, extra) -> {
            if (what == MEDIA_INFO_VIDEO_RENDERING_START) firstFrameReady = true;
            if (videoInfoListener != null) videoInfoListener.onInfo(this, what, 0, extra, 0);
            // The event counts as handled only when infoListener exists and returns true;
            // videoInfoListener's call never decides it.
            return infoListener != null && infoListener.onInfo(this, what, extra);
        });
        media.setOnErrorListener((mp, what, extra) -> {
            // Returns false when no listener is set. The platform then calls the completion
            // callback, which restarts playback when a range is set.
            preparing = false;
            return errorListener != null && errorListener.onError(this, what, extra);
        });
        media.setOnCompletionListener(mp -> {
            started = false;
            // With a range, reaching the end of the file restarts playback at rangeStart, and
            // completionListener is not told.
            if (rangeEnd >= 0) {
                seekTo(rangeStart);
                start();
                return;
            }
            if (completionListener != null) completionListener.onCompletion(this);
        });
    }

    public VideoPlayer(Context context) {
        this(context, 0);
    }

    public int getId() { return id; }

    public String getDataSource() { return dataSource; }

    /**
     * The media player must be idle for this call, which is why load resets it first.
     */
    public void setDataSource(String path) throws IOException {
        dataSource = path;
        media.setDataSource(path);
    }

    public void prepareAsync() {
        preparing = true;
        media.prepareAsync();
    }

    /** Resets the player and prepares path; plays once prepared when autoPlay is set. */
    public void load(String path, boolean autoPlay) {
        // Reset first so setDataSource finds the media player idle and no flags are left over from
        // the previous video.
        reset();
        // This autoPlay value stays in effect for later start calls and for the prepared callback.
        this.autoPlay = autoPlay;
        try {
            setDataSource(path);
            prepareAsync();
        } catch (IOException | RuntimeException e) {
            preparing = false;
            if (errorListener != null) errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public boolean isPreparing() { return preparing; }

    public boolean isPrepared() { return prepared; }

    public boolean isFirstFrameReady() { return firstFrameReady; }

    public boolean isMute() { return mute; }

    public void setMute(boolean mute) {
        this.mute = mute;
        // Stored in mute so that reset can apply the same volume to the fresh media player.
        media.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }

    public boolean getAutoPlay() { return autoPlay; }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public int getRotation() { return rotation; }

    public void setRotation(int rotation) { this.rotation = rotation; }

    public Surface getSurface() { return surface; }

    public void setSurface(Surface surface) {
        this.surface = surface;
        media.setSurface(surface);
    }

    @Override
    public void start() {
        // Before preparation this only records the wish to play; the prepared callback then starts
        // playback if no owner holds the player.
        if (!prepared) {
            autoPlay = true;
            return;
        }
        // For example, with the range 2000–5000 and the position at 6000, playback starts from
        // 2000.
        if (rangeEnd >= 0 && (getCurrentPosition() < rangeStart || getCurrentPosition() >= rangeEnd)) seekTo(rangeStart);
        media.start();
        if (rangeEnd >= 0) {
            // Removing the callback first means repeated start calls keep a single polling chain
            // instead of several.
            handler.removeCallbacks(rangeCheck);
            handler.postDelayed(rangeCheck, 50);
        }
        // On the first start of a load, render start is reported here unless the platform's own
        // info event already set firstFrameReady.
        if (!started && !firstFrameReady) {
            firstFrameReady = true;
            if (infoListener != null) infoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        started = true;
    }

    @Override
    public void pause() {
        // The media player is touched only when it is prepared and playing; started is cleared in
        // every case, which also stops rangeCheck.
        if (prepared && media.isPlaying()) media.pause();
        started = false;
    }

    public void stop() {
        if (prepared) media.stop();
        // With prepared false, start, seek and the getters become no-ops or return 0 until the
        // player is prepared again.
        prepared = false;
        started = false;
    }

    public void reset() {
        media.reset();
        dataSource = "";
        preparing = prepared = firstFrameReady = started = false;
        // The fresh media player gets the kept surface, volume and looping again.
        if (surface != null) media.setSurface(surface);
        setMute(mute);
        media.setLooping(looping);
    }

    /** Kept across reloads: the media player repeats the video when it reaches the end. */
    public void setLooping(boolean looping) {
        this.looping = looping;
        media.setLooping(looping);
    }

    public boolean isLooping() { return looping; }

    /** Plays only the part from startMs to endMs, over and over. */
    public void setPlayRange(long startMs, long endMs) {
        rangeStart = startMs;
        rangeEnd = endMs;
        // If the player is playing now, the position jumps inside the new range and polling starts
        // again; otherwise the next start applies the range.
        if (started) {
            if (getCurrentPosition() < startMs || getCurrentPosition() >= endMs) seekTo(startMs);
            handler.removeCallbacks(rangeCheck);
            handler.postDelayed(rangeCheck, 50);
        }
    }

    /** Stops playback and frees the media player; the player can't be used afterwards. */
    public void release() {
        // The callbacks are removed before release, so rangeCheck never calls into a released
        // media player.
        handler.removeCallbacks(rangeCheck);
        holders.clear();
        media.release();
        preparing = prepared = firstFrameReady = started = false;
    }

    @Override
    public void seekTo(long msec) {
        // Seeks are ignored until the player is prepared; the milliseconds are narrowed to an int
        // for MediaPlayer.
        if (prepared) media.seekTo((int) msec);
    }

    public void seekTo(long msec, boolean accurate) {
        seekTo(msec);
    }

    public void seekWithFlag(long msec, boolean accurate) {
        seekTo(msec);
    }

    /** Applies the current surface again (after a reload). */
    public void refresh() {
        if (surface != null) media.setSurface(surface);
    }

    @Override
    public long getDuration() { return prepared ? media.getDuration() : 0; }

    public int getVideoWidth() { return prepared ? media.getVideoWidth() : 0; }

    public int getVideoHeight() { return prepared ? media.getVideoHeight() : 0; }

    @Override
    public long getCurrentPosition() { return prepared ? media.getCurrentPosition() : 0; }

    public long getPosition() { return getCurrentPosition(); }

    @Override
    public boolean isPlaying() { return prepared && media.isPlaying(); }

    /** Holds the player paused for owner until resume(owner). */
    public void pause(Object owner) {
        holders.add(owner);
        pause();
    }

    /** Lets go of owner's hold; plays again when nobody holds it. */
    public void resume(Object owner) {
        holders.remove(owner);
        // For example, with holders A and B, resume(A) keeps the player paused and resume(B)
        // starts it. If the player is not yet prepared, the prepared callback checks the holders
        // again later.
        if (holders.isEmpty() && prepared) start();
    }

    public void pauseBy(Object tag) { pause(tag); }

    public void resumeBy(Object tag) { resume(tag); }

    public void prepare(Object owner) { pause(owner); }

    public void release(Object owner) { resume(owner); }

    public void releaseAll() {
        // Drops every hold at once; playback starts if the player is prepared, whatever autoPlay
        // says.
        holders.clear();
        if (prepared) start();
    }

    /** Binds the player to the page whose root is view, showing on its texture. */
    public void bindView(View view) {
        boundView = view;
        attachSurface(view);
    }

    public void detach(View view) {
        if (boundView == view) {
            boundView = null;
            pause();
            detachSurface(view);
        }
    }

    public void attachSurface(View root) {
        if (root == null) return;
        // Nothing changes when root is null, has no TextureView, or its texture is not available
        // yet; the caller must bind again later.
        View v = root.findViewById(R.id.textureView);
        if (v instanceof TextureView) {
            SurfaceTexture texture = ((TextureView) v).getSurfaceTexture();
            if (texture != null) {
                Surface old = ownSurface;
                // The new surface is set before the old one is released, so the media player never
                // points at a released surface.
                ownSurface = new Surface(texture);
                setSurface(ownSurface);
                if (old != null) old.release();
            }
        }
    }

    public void detachSurface(View root) {
        Surface old = ownSurface;
        ownSurface = null;
        // Unhooks any surface, including one set through setSurface by another caller, but
        // releases only ownSurface.
        setSurface(null);
        if (old != null) old.release();
    }

    /**
     * Each setter replaces the earlier listener; passing null removes it.
     */
    public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }

    public void setOnInfoListener(OnInfoListener l) { infoListener = l; }

    public void setOnErrorListener(OnErrorListener l) { errorListener = l; }

    public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }

    public void setOnVideoInfoListener(OnVideoInfoListener l) { videoInfoListener = l; }
}
