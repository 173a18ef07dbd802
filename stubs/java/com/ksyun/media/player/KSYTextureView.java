// Stand-in for the ksyun player view KSYTextureView (com.ksyun.media.player, not served): a TextureView that
// plays no frames but keeps a player's state. prepareAsync reads the source (through the ExoPlayer
// stand-in's media reader) for its duration and size, then reports prepared and the video size; position
// runs on the main looper's clock while playing; the end loops or completes. Volume, mute, looping,
// rotation and scaling mode are kept as set.
package com.ksyun.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import java.io.IOException;

public class KSYTextureView extends TextureView implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::onEnd;
    private String dataSource;
    private MediaSource.Info info;
    private boolean playing;
    private boolean looping;
    private boolean renderingReported;
    private long anchorPosition;
    private long anchorTime;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private boolean muted;
    private int rotateDegree;
    private int scalingMode;
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnVideoSizeChangedListener onVideoSize;
    private OnCompletionListener onCompletion;

    public KSYTextureView(Context context) { super(context); }

    public KSYTextureView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setDataSource(String path) throws IOException {
        if (dataSource != null) throw new IllegalStateException("data source already set; call reset() first");
        dataSource = path;
    }

    public String getDataSource() { return dataSource; }

    public void prepareAsync() {
        String source = dataSource;
        Uri uri = source.contains("://") ? Uri.parse(source) : Uri.fromFile(new java.io.File(source));
        MediaSource media = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(getContext()))
                .createMediaSource(MediaItem.fromUri(uri));
        new Thread(() -> {
            try {
                MediaSource.Info loaded = media.load();
                handler.post(() -> prepared(source, loaded));
            } catch (IOException ignored) {
                // an unreadable source is never prepared
            }
        }, "KSYTextureView:prepare").start();
    }

    private void prepared(String source, MediaSource.Info loaded) {
        if (!source.equals(dataSource)) return;
        info = loaded;
        if (onPrepared != null) onPrepared.onPrepared(this);
        // The size callback always passes 1 and 1 as the sample aspect ratio instead of the
        // stream's own values, and it fires only when the loaded media has a video track.
        if (onVideoSize != null && loaded.video != null) onVideoSize.onVideoSizeChanged(this, loaded.video.width, loaded.video.height, 1, 1);
    }

    public boolean isPrepared() { return info != null; }

    @Override
    public void start() {
        if (info == null || playing) return;
        anchorTime = SystemClock.uptimeMillis();
        playing = true;
        // Only the rendering-start code reaches the info listener, once per data source until
        // reset; the buffering codes that IMediaPlayer declares are never reported here.
        if (!renderingReported && onInfo != null) {
            renderingReported = true;
            onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        schedule();
    }

    @Override
    public void pause() {
        anchorPosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void stop() {
        pause();
        anchorPosition = 0;
    }

    public void reset() {
        stop();
        dataSource = null;
        info = null;
        renderingReported = false;
    }

    public void release() { reset(); }

    @Override
    public void seekTo(long msec) {
        anchorPosition = Math.max(0, Math.min(msec, getDuration()));
        anchorTime = SystemClock.uptimeMillis();
        schedule();
    }

    @Override
    public long getDuration() { return info == null ? 0 : info.durationMs; }

    @Override
    public long getCurrentPosition() {
        long position = anchorPosition + (playing ? SystemClock.uptimeMillis() - anchorTime : 0);
        return Math.min(position, getDuration());
    }

    @Override
    public boolean isPlaying() { return playing; }

    public void setLooping(boolean looping) { this.looping = looping; }

    public boolean isLooping() { return looping; }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /** 1 mutes, 0 plays sound. */
    public void setPlayerMute(int mute) { muted = mute == 1; }

    public boolean isMuted() { return muted; }

    public void setRotateDegree(int degree) { rotateDegree = degree; }

    public int getRotateDegree() { return rotateDegree; }

    public void setVideoScalingMode(int mode) { scalingMode = mode; }

    /**
     * Empty in this stub: there is no decoder or audio output to move, so this call and
     * runInForeground leave the playback state unchanged.
     */
    public void runInBackground(boolean keepAudio) { }

    public void runInForeground() { }

    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfo = l; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSize = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletion = l; }

    private void schedule() {
        handler.removeCallbacks(end);
        if (playing) handler.postDelayed(end, Math.max(0, getDuration() - getCurrentPosition()));
    }

    private void onEnd() {
        if (looping) {
            seekTo(0);
        } else {
            anchorPosition = getDuration();
            playing = false;
            if (onCompletion != null) onCompletion.onCompletion(this);
        }
    }
}
