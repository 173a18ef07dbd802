/*
 * Inflates or wraps the native ad layout and exposes its call-to-action button, media view and
 * media background as typed fields. Both inflate overloads end in bind, which looks up each
 * required child by id and stops at the first one it cannot find, reporting it by resource name.
 * The layout root must itself be a NativeAdView, so getRoot() and nativeAdView return the same
 * object.
 */
package com.talrato.placey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrato.placey.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class AdUnifiedBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final Button adCallToAction;

  @NonNull
  public final MediaView adMedia;

  @NonNull
  public final FrameLayout adMediaBg;

  @NonNull
  public final NativeAdView nativeAdView;

  private AdUnifiedBinding(@NonNull NativeAdView rootView, @NonNull Button adCallToAction,
      @NonNull MediaView adMedia, @NonNull FrameLayout adMediaBg,
      @NonNull NativeAdView nativeAdView) {
    this.rootView = rootView;
    this.adCallToAction = adCallToAction;
    this.adMedia = adMedia;
    this.adMediaBg = adMediaBg;
    this.nativeAdView = nativeAdView;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdUnifiedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdUnifiedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout params without attaching
    // the view. Attaching is then done by hand, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.ad_unified, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdUnifiedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the last id tried, so after a break it names the missing view. For example,
    // if ad_media is absent, the ad_media_bg lookup is never reached and the message names
    // ad_media.
    missingId: {
      id = R.id.ad_call_to_action;
      Button adCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (adCallToAction == null) {
        break missingId;
      }

      id = R.id.ad_media;
      MediaView adMedia = ViewBindings.findChildViewById(rootView, id);
      if (adMedia == null) {
        break missingId;
      }

      id = R.id.ad_media_bg;
      FrameLayout adMediaBg = ViewBindings.findChildViewById(rootView, id);
      if (adMediaBg == null) {
        break missingId;
      }

      // This cast runs only after all three children are found, and it throws ClassCastException
      // if the root is not a NativeAdView.
      NativeAdView nativeAdView = (NativeAdView) rootView;

      return new AdUnifiedBinding((NativeAdView) rootView, adCallToAction, adMedia, adMediaBg,
          nativeAdView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
