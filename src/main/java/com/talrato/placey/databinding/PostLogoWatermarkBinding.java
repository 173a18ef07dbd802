/*
 * Inflates or wraps the post watermark layout, a LinearLayoutCompat root with one required
 * TextView bound as tvUid. Both inflate overloads end in bind, which throws with the resource name
 * tv_uid if that view is absent.
 */
package com.talrato.placey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrato.placey.R;

public final class PostLogoWatermarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView tvUid;

  private PostLogoWatermarkBinding(@NonNull LinearLayoutCompat rootView, @NonNull TextView tvUid) {
    this.rootView = rootView;
    this.tvUid = tvUid;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PostLogoWatermarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PostLogoWatermarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent set to true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.post_logo_watermark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PostLogoWatermarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // There is a single lookup, so the only name the exception can carry is tv_uid. A root of the
    // wrong type passes this block and then fails the cast below with ClassCastException.
    missingId: {
      id = R.id.tv_uid;
      TextView tvUid = ViewBindings.findChildViewById(rootView, id);
      if (tvUid == null) {
        break missingId;
      }

      return new PostLogoWatermarkBinding((LinearLayoutCompat) rootView, tvUid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
