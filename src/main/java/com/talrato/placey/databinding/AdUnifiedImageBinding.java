/*
 * Inflates or wraps the image-only native ad layout, binding its call-to-action button and media
 * background but no media view. Both inflate overloads end in bind. bind requires both children
 * and throws with the resource name of the first one that is missing. The root is cast to
 * NativeAdView and serves as both getRoot() and nativeAdView.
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
import com.google.android.gms.ads.nativead.NativeAdView;

public final class AdUnifiedImageBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final Button adCallToAction;

  @NonNull
  public final FrameLayout adMediaBg;

  @NonNull
  public final NativeAdView nativeAdView;

  private AdUnifiedImageBinding(@NonNull NativeAdView rootView, @NonNull Button adCallToAction,
      @NonNull FrameLayout adMediaBg, @NonNull NativeAdView nativeAdView) {
    this.rootView = rootView;
    this.adCallToAction = adCallToAction;
    this.adMediaBg = adMediaBg;
    this.nativeAdView = nativeAdView;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static AdUnifiedImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdUnifiedImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and only added to parent afterwards, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.ad_unified_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdUnifiedImageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run call-to-action first, then background. If both are missing, id still holds
    // ad_call_to_action when the break happens, so only that name is reported.
    missingId: {
      id = R.id.ad_call_to_action;
      Button adCallToAction = ViewBindings.findChildViewById(rootView, id);
      if (adCallToAction == null) {
        break missingId;
      }

      id = R.id.ad_media_bg;
      FrameLayout adMediaBg = ViewBindings.findChildViewById(rootView, id);
      if (adMediaBg == null) {
        break missingId;
      }

      // A root of any other type fails here with ClassCastException instead of the missing-id
      // exception.
      NativeAdView nativeAdView = (NativeAdView) rootView;

      return new AdUnifiedImageBinding((NativeAdView) rootView, adCallToAction, adMediaBg,
          nativeAdView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
