/*
 * Builds native ad views for the Flutter mobile ads plugin and keeps, in sparse arrays keyed by
 * the id that Dart supplies, the ad, a snapshot of its assets, its video controller and its click
 * views. createNativeAd chooses a video or image layout, inflates it and passes it to
 * populateNativeAdView, which fills it. Exceptions from that step are only logged, so a partly
 * filled view can still be returned. Media background clicks and video lifecycle events go to Dart
 * through MethodChannelAdMob, tagged with that id. An ad whose options carry no id is neither
 * recorded nor wired.
 */
package com.talrato.placey.googleads;

import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talrato.placey.R;
import com.talrato.placey.channel.MethodChannelAdMob;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

public class NativeAdFactoryExample implements GoogleMobileAdsPlugin.NativeAdFactory {
  private final LayoutInflater layoutInflater;
  // Maps a Dart object id to the Java NativeAd, its NativeAdObject and its views.
  public final SparseArray<NativeAd> nativeAdIdToAdSparseArray = new SparseArray<>();
  public final SparseArray<NativeAdObject> nativeAdIdToObjectSparseArray = new SparseArray<>();
  /**
   * Gets an entry only for ads that have video content.
   */
  public final SparseArray<VideoController> nativeAdIdToVcSparseArray = new SparseArray<>();
  /**
   * Can hold null for an id when the layout has no call-to-action view, because the view is stored
   * without a check.
   */
  public final SparseArray<View> nativeAdIdToCtaViewSparseArray = new SparseArray<>();
  /**
   * Can hold null for an id when the layout has no media background view, for the same reason.
   */
  public final SparseArray<View> nativeAdIdToMediaBgViewSparseArray = new SparseArray<>();

  private final String TAG = "NativeAdFactoryExample";

  /** Constructs a NativeAdFactoryExample. */
  public NativeAdFactoryExample(LayoutInflater layoutInflater) {
    this.layoutInflater = layoutInflater;
  }

  private void populateNativeAdView(NativeAd nativeAd, NativeAdView nativeAdView, Map<String, Object> customOptions) {
    // The id must be an Integer; any other type makes this cast throw, and createNativeAd catches
    // and logs that.
    Integer finalNativeAdId = (Integer) customOptions.get("id");
    if (finalNativeAdId == null) {
      return;
    }
    Log.d(TAG, "populateNativeAdView id:" + finalNativeAdId);
    // SparseArray.append falls back to put when the id is not larger than every stored key, so a
    // reused id replaces the earlier entry in each array.
    nativeAdIdToAdSparseArray.append(finalNativeAdId, nativeAd);
    // When an asset is missing, the snapshot falls back: no icon or first-image URI gives null,
    // and no media content gives duration 0, aspect ratio 0 and no video.
    nativeAdIdToObjectSparseArray.append(finalNativeAdId, new NativeAdObject(
            nativeAd.getHeadline(),
            nativeAd.getIcon() != null && nativeAd.getIcon().getUri() != null ? nativeAd.getIcon().getUri().toString() : null,
            nativeAd.getStore(),
            nativeAd.getAdvertiser(),
            nativeAd.getBody(),
            nativeAd.getCallToAction(),
            nativeAd.getImages() != null && nativeAd.getImages().size() > 0 && nativeAd.getImages().get(0).getUri() != null ? nativeAd.getImages().get(0).getUri().toString() : null,
            nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getDuration() : 0,
            nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getAspectRatio() : 0,
            nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getVideoController().hasVideoContent() : false
            ));
    // Set the media view.
    MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
    if (mediaView != null) {
      nativeAdView.setMediaView(mediaView);
    }

    // Read the requested maximum size of the media.
    Double maxWidth = (Double) customOptions.get("max_width");
    Double maxHeight = (Double) customOptions.get("max_height");

    // Fit the media to the maximum width, keeping its aspect ratio.
    if (mediaView != null && maxWidth != null && maxHeight != null && nativeAd.getMediaContent() != null) {
      float aspectRatio = nativeAd.getMediaContent().getAspectRatio();
      if (aspectRatio > 0) {
        nativeAdView.getMediaView().setLayoutParams(
                new FrameLayout.LayoutParams(maxWidth.intValue(), (int)(maxWidth / aspectRatio), Gravity.CENTER));
      }
    }
    // The view is registered and stored as found, even if the layout lacks it.
    View callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action);
    nativeAdView.setCallToActionView(callToActionView);
    nativeAdIdToCtaViewSparseArray.append(finalNativeAdId, callToActionView);
    View mediaBgView = nativeAdView.findViewById(R.id.ad_media_bg);
    if (mediaBgView != null) {
      // A tap on the background sends only the ad id to Dart, so Dart can tell which ad was
      // tapped.
      mediaBgView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MethodChannelAdMob.invokeMethod("onMediaBgClick", finalNativeAdId);
        }
      });
    }
    nativeAdIdToMediaBgViewSparseArray.append(finalNativeAdId, mediaBgView);
    // Set the media content on the media view, even if the content is null.
    if (nativeAdView.getMediaView() != null) {
      nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());
    }
    // Register the native ad with the view.
    nativeAdView.setNativeAd(nativeAd);

    // Check if the ad contains a video asset.
    VideoController vc = nativeAd.getMediaContent().getVideoController();

      // The callbacks and the controller entry are set up only for video ads, so image-only ads
      // have no entry in nativeAdIdToVcSparseArray.
      if (vc.hasVideoContent()) {
        // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
        // VideoController will call methods on this object when events occur in the video
        // lifecycle.
        vc.setVideoLifecycleCallbacks(
                new VideoController.VideoLifecycleCallbacks() {
                  // Every callback calls the default handler, logs, and sends the event name with
                  // this ad's id to Dart.
                  @Override
                  public void onVideoEnd() {
                    super.onVideoEnd();
                    Log.d(TAG, "onVideoEnd" + " nativeAdId:" + finalNativeAdId);
                    MethodChannelAdMob.invokeMethod("onVideoEnd", finalNativeAdId);
                  }

                  @Override
                  public void onVideoPause() {
                    super.onVideoPause();
                    Log.d(TAG, "onVideoPause" + " nativeAdId:" + finalNativeAdId);
                    MethodChannelAdMob.invokeMethod("onVideoPause", finalNativeAdId);
                  }

                  @Override
                  public void onVideoPlay() {
                    super.onVideoPlay();
                    Log.d(TAG, "onVideoPlay" + " nativeAdId:" + finalNativeAdId);
                    MethodChannelAdMob.invokeMethod("onVideoPlay", finalNativeAdId);
                  }

                  @Override
                  public void onVideoStart() {
                    super.onVideoStart();
                    Log.d(TAG, "onVideoStart" + " nativeAdId:" + finalNativeAdId);
                    MethodChannelAdMob.invokeMethod("onVideoStart", finalNativeAdId);
                  }
                });
        nativeAdIdToVcSparseArray.append(finalNativeAdId, vc);
      }
  }

  @Override
  public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
    boolean loadImageAd = false;
    // When the key is present, its value must be a non-null Boolean; this unboxing is outside the
    // try block, so a bad value reaches the plugin as an exception.
    if (customOptions.containsKey("loadImageAd")) {
      loadImageAd = (boolean) customOptions.get("loadImageAd");
    }

    // Check if the ad contains a video asset.
    VideoController videoController = null;
    boolean hasVideoAsset = false;

    MediaContent mCon = nativeAd.getMediaContent();
    // With no media content, hasVideoAsset stays false and the image layout is used.
    if (mCon != null) {
      videoController = mCon.getVideoController();
      hasVideoAsset = videoController.hasVideoContent();
    }

    // Create a new ad view: the video layout for video ads, unless an image ad was requested.
    NativeAdView adView =
            (NativeAdView)
                    layoutInflater.inflate(
                            hasVideoAsset && !loadImageAd ? R.layout.ad_unified : R.layout.ad_unified_image, null);

    // Exceptions here are only logged, so the inflated view is returned even if registration and
    // bookkeeping stopped partway.
    try {
      populateNativeAdView(nativeAd, adView, customOptions);
    } catch (Exception ex) {
      Log.d(TAG, ex.toString(), ex);
    }

    return adView;
  }
}
