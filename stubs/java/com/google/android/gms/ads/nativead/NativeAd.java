// Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service, not rebuilt here): no ads are
// loaded; the app's ad factory binds whatever NativeAd it is handed.
package com.google.android.gms.ads.nativead;

import android.net.Uri;
import com.google.android.gms.ads.MediaContent;
import java.util.List;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract Image getIcon();

    public abstract String getStore();

    public abstract String getAdvertiser();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract List<Image> getImages();

    public abstract MediaContent getMediaContent();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
