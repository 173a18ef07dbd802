/*
 * Inflates or wraps the publish-share dialog layout, which binds no child views, so the binding
 * holds only its ConstraintLayout root.
 */
package com.talrato.placey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.talrato.placey.R;

public final class LayoutPublishShareDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private LayoutPublishShareDialogBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPublishShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPublishShareDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_publish_share_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPublishShareDialogBinding bind(@NonNull View rootView) {
    // With no child ids to look up, the only check is on rootView itself. A null root gets a
    // NullPointerException carrying "rootView", and a root of another type fails at the cast with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutPublishShareDialogBinding((ConstraintLayout) rootView);
  }
}
