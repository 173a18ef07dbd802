/*
 * Wraps a `TextureView` so callers can run code once its surface texture exists. The view
 * registers itself as its own listener and keeps the surface while it is available. It runs at
 * most one waiting callback when the surface appears.
 */
package com.talrato.placey.ui.capture.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.talrato.app.function.Consumer;
import com.talrato.app.log.Logger;
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = CameraTextureView.class.getSimpleName();

    private SurfaceTexture surfaceTexture;
    private Consumer<SurfaceTexture> pendingCallback;

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSurfaceTextureListener(this);
    }

    /**
     * If the surface is ready, the callback runs at once on the caller's thread. Otherwise it is
     * stored. There is one slot, so a second early call replaces the first.
     */
    public void runWhenSurfaceReady(Consumer<SurfaceTexture> callback) {
        if (surfaceTexture != null) {
            callback.accept(surfaceTexture);
        } else {
            pendingCallback = callback;
        }
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        // Returns the cached surface, which is null before it is available and after it is
        // destroyed.
        return surfaceTexture;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.debug(TAG, "onSurfaceTextureAvailable: " + width + "x" + height);

        surfaceTexture = surface;
        if (pendingCallback != null) {
            pendingCallback.accept(surface);
            pendingCallback = null;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.debug(TAG, "onSurfaceTextureDestroyed");
        surfaceTexture = null;
        // Returning false tells `TextureView` not to release the surface texture itself, leaving
        // its release to its user.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(TAG, "onSurfaceTextureSizeChanged: " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
