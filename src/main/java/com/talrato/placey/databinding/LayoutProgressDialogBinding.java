/*
 * Inflates or wraps the progress dialog layout and exposes a circular loader and two text views.
 * The ConstraintLayout root is also bound as loaderBg. The inflate paths end in bind, which
 * requires loader, loading_msg and progress_text to be present and names the first missing one in
 * a NullPointerException.
 */
package com.talrato.placey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrato.placey.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class LayoutProgressDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator loader;

  @NonNull
  public final ConstraintLayout loaderBg;

  @NonNull
  public final TextView loadingMsg;

  @NonNull
  public final TextView progressText;

  private LayoutProgressDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator loader, @NonNull ConstraintLayout loaderBg,
      @NonNull TextView loadingMsg, @NonNull TextView progressText) {
    this.rootView = rootView;
    this.loader = loader;
    this.loaderBg = loaderBg;
    this.loadingMsg = loadingMsg;
    this.progressText = progressText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly. Attaching happens by hand below, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_progress_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProgressDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run loader, loading_msg, progress_text. For example, with only progress_text
    // missing, the first two succeed, id is left at progress_text, and that name ends up in the
    // message.
    missingId: {
      id = R.id.loader;
      CircularProgressIndicator loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      // loaderBg is not looked up by id; it is the root itself, so it can never be reported
      // missing. The cast runs after loader is found but before the text views are checked. A root
      // that is not a ConstraintLayout therefore throws ClassCastException at this point.
      ConstraintLayout loaderBg = (ConstraintLayout) rootView;

      id = R.id.loading_msg;
      TextView loadingMsg = ViewBindings.findChildViewById(rootView, id);
      if (loadingMsg == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      return new LayoutProgressDialogBinding((ConstraintLayout) rootView, loader, loaderBg,
          loadingMsg, progressText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
