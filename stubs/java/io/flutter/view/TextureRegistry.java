// Stand-in for Flutter's TextureRegistry (the Flutter host can't be had here): hands out numbered
// SurfaceTextures that a player can render into.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import java.util.concurrent.atomic.AtomicLong;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }

    /**
     * Flutter has no such class. Textures made here reach no Flutter view, and release only frees
     * the SurfaceTexture.
     */
    final class Default implements TextureRegistry {
        private final AtomicLong nextId = new AtomicLong();

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            long id = nextId.getAndIncrement();
            SurfaceTexture texture = new SurfaceTexture(false);
            return new SurfaceTextureEntry() {
                @Override
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                @Override
                public long id() {
                    return id;
                }

                @Override
                public void release() {
                    texture.release();
                }
            };
        }
    }
}
