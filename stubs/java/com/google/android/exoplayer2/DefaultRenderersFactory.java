// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, not served at the versions tried): renderer options, kept but unused (the stand-in renders nothing).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    boolean decoderFallback;

    public DefaultRenderersFactory(Context context) { }

    public DefaultRenderersFactory forceEnableMediaCodecAsynchronousQueueing() { return this; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        decoderFallback = enable;
        return this;
    }
}
