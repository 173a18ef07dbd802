package com.talrato.placey.ui.post.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/** A TextureView's surface texture as a surface a player draws on. */
public class VideoSurface {
    private final Surface surface;

    public VideoSurface(SurfaceTexture texture) {
        surface = new Surface(texture);
    }

    public boolean isValid() { return surface.isValid(); }

    public void attach(VideoPlayer player) {
        if (player != null) player.setSurface(surface);
    }

    public void release() { surface.release(); }
}
