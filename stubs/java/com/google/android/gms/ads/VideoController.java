// Stand-in for the Google Mobile Ads SDK's VideoController (an ad service, not rebuilt here; the
// SDK is not served): tells whether an ad has video and forwards play/pause/stop to its callbacks.
package com.google.android.gms.ads;

public class VideoController {
    private final boolean hasVideoContent;
    private VideoLifecycleCallbacks callbacks;

    public VideoController(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void play() {
        if (callbacks != null) callbacks.onVideoPlay();
    }

    public void pause() {
        if (callbacks != null) callbacks.onVideoPause();
    }

    public void stop() {
        if (callbacks != null) callbacks.onVideoEnd();
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }
    }
}
