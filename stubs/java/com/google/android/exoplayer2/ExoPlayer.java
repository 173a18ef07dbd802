// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): a player with no decoder. Preparing reads every source on a
// worker thread (so an unreachable or unreadable source gives onPlayerError / onLoadError), then the
// player is READY with each item's duration and formats. Position runs on the main looper's clock
// while playing; item ends, repeats and the end of the list are reported as ExoPlayer does.
// Volume, mute, repeat mode, seek parameters and the output surface are kept as set.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {

    public static final class Builder {
        private final Context context;

        /**
         * The renderers factory is dropped here, unlike ExoPlayer, whose builder renders with it.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this.context = context; }

        /**
         * The load control is ignored here, while ExoPlayer buffers by it.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaSource> sources = new ArrayList<>();
    private final List<MediaSource.Info> infos = new ArrayList<>();
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final MappingTrackSelector trackSelector = new MappingTrackSelector();
    private final Runnable itemEnd = this::onItemEnd;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    private boolean deviceMuted;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private Object videoOutput;
    private int index;
    private long anchorPositionMs;
    private long anchorTimeMs;
    private boolean released;

    public void addMediaSource(MediaSource source) { sources.add(source); }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void prepare() {
        if (state != STATE_IDLE || sources.isEmpty()) return;
        // Enters BUFFERING without calling onPlaybackStateChanged, which ExoPlayer does on every
        // state change.
        state = STATE_BUFFERING;
        List<MediaSource> toLoad = new ArrayList<>(sources);
        new Thread(() -> {
            List<MediaSource.Info> loaded = new ArrayList<>();
            for (int i = 0; i < toLoad.size(); i++) {
                try {
                    loaded.add(toLoad.get(i).load());
                } catch (IOException | RuntimeException e) {
                    IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                    toLoad.get(i).dispatchLoadError(i, error);
                    handler.post(() -> fail(error));
                    return;
                }
            }
            handler.post(() -> ready(loaded));
        }, "ExoPlayer:Loader").start();
    }

    private void fail(IOException error) {
        if (released) return;
        // Drops to IDLE without onPlaybackStateChanged, unlike ExoPlayer, which also reports the
        // error's move to IDLE as a state change.
        state = STATE_IDLE;
        for (Player.Listener l : listeners) l.onPlayerError(new PlaybackException("Source error", error));
    }

    private void ready(List<MediaSource.Info> loaded) {
        if (released) return;
        infos.addAll(loaded);
        anchorTimeMs = SystemClock.uptimeMillis();
        setState(STATE_READY);
        schedule();
    }

    private void setState(int newState) {
        state = newState;
        MediaSource.Info info = info();
        trackSelector.setTracks(info == null ? null : info.video, info == null ? null : info.audio);
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(newState);
    }

    private MediaSource.Info info() { return index < infos.size() ? infos.get(index) : null; }

    public int getPlaybackState() { return state; }

    public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void setPlayWhenReady(boolean value) {
        anchor();
        playWhenReady = value;
        schedule();
    }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public int getCurrentMediaItemIndex() { return index; }

    public MediaItem getCurrentMediaItem() { return index < sources.size() ? sources.get(index).getMediaItem() : null; }

    public long getDuration() {
        MediaSource.Info info = info();
        return info == null ? C.TIME_UNSET : info.durationMs;
    }

    public long getCurrentPosition() {
        long position = anchorPositionMs + (isPlaying() ? SystemClock.uptimeMillis() - anchorTimeMs : 0);
        MediaSource.Info info = info();
        return info == null ? position : Math.min(position, info.durationMs);
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        // An out-of-range index is silently ignored here, whereas ExoPlayer throws:
        // IllegalArgumentException for a negative index and IllegalSeekPositionException past the
        // timeline.
        if (mediaItemIndex < 0 || (!sources.isEmpty() && mediaItemIndex >= sources.size())) return;
        boolean transition = mediaItemIndex != index;
        index = mediaItemIndex;
        anchorPositionMs = Math.max(0, positionMs);
        anchorTimeMs = SystemClock.uptimeMillis();
        if (transition) {
            for (Player.Listener l : listeners) l.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
        if (state == STATE_ENDED || (state == STATE_READY && transition)) setState(STATE_READY);
        schedule();
    }

    public int getRepeatMode() { return repeatMode; }

    public void setRepeatMode(int mode) { repeatMode = mode; }

    public float getVolume() { return volume; }

    /**
     * Stored as given, whereas ExoPlayer clamps the volume to the range 0 to 1.
     */
    public void setVolume(float value) { volume = value; }

    public boolean isDeviceMuted() { return deviceMuted; }

    public void setDeviceMuted(boolean muted) { deviceMuted = muted; }

    public void setSeekParameters(SeekParameters parameters) { seekParameters = parameters; }

    public SeekParameters getSeekParameters() { return seekParameters; }

    public Format getVideoFormat() {
        MediaSource.Info info = state == STATE_IDLE ? null : info();
        return info == null ? null : info.video;
    }

    public Format getAudioFormat() {
        MediaSource.Info info = state == STATE_IDLE ? null : info();
        return info == null ? null : info.audio;
    }

    public MappingTrackSelector getTrackSelector() { return trackSelector; }

    public void setVideoSurface(Surface surface) { videoOutput = surface; }

    public void setVideoTextureView(TextureView view) { videoOutput = view; }

    public void clearVideoTextureView(TextureView view) {
        if (videoOutput == view) videoOutput = null;
    }

    public void release() {
        released = true;
        handler.removeCallbacks(itemEnd);
        playWhenReady = false;
        state = STATE_IDLE;
        listeners.clear();
    }

    private void anchor() {
        anchorPositionMs = getCurrentPosition();
        anchorTimeMs = SystemClock.uptimeMillis();
    }

    private void schedule() {
        handler.removeCallbacks(itemEnd);
        MediaSource.Info info = info();
        if (isPlaying() && info != null) handler.postDelayed(itemEnd, Math.max(0, info.durationMs - getCurrentPosition()));
    }

    private void onItemEnd() {
        boolean last = index + 1 >= sources.size();
        if (repeatMode == REPEAT_MODE_ONE || (last && repeatMode == REPEAT_MODE_ALL)) {
            moveTo(repeatMode == REPEAT_MODE_ONE ? index : 0, MEDIA_ITEM_TRANSITION_REASON_REPEAT);
        } else if (!last) {
            moveTo(index + 1, MEDIA_ITEM_TRANSITION_REASON_AUTO);
        } else {
            anchor();
            setState(STATE_ENDED);
        }
    }

    private void moveTo(int newIndex, int reason) {
        index = newIndex;
        anchorPositionMs = 0;
        anchorTimeMs = SystemClock.uptimeMillis();
        MediaSource.Info info = info();
        trackSelector.setTracks(info == null ? null : info.video, info == null ? null : info.audio);
        for (Player.Listener l : listeners) l.onMediaItemTransition(getCurrentMediaItem(), reason);
        schedule();
    }
}
