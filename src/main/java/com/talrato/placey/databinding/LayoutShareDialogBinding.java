/*
 * Inflates or wraps the share dialog layout, whose root is a NestedScrollView. It exposes ten
 * required child views as typed public fields, among them a RecyclerView and a plain View. Both
 * inflate overloads end in bind, which looks up every child by id in a fixed order and throws on
 * the first one absent. Because the constructor is private and called only from bind, a binding
 * object exists only when every one of those views was found.
 */
package com.talrato.placey.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrato.placey.R;

public final class LayoutShareDialogBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot(). Unlike the ad bindings, no public field refers to
   * the root.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView buttonBottom;

  @NonNull
  public final ConstraintLayout buttonTop;

  @NonNull
  public final ImageView buttonTopLeftIcon;

  @NonNull
  public final ImageView buttonTopRightIcon;

  @NonNull
  public final TextView buttonTopTextview;

  @NonNull
  public final RecyclerView customView;

  @NonNull
  public final LinearLayout dialogBackground;

  @NonNull
  public final ImageView ivShowLess;

  @NonNull
  public final TextView popUpTitle;

  @NonNull
  public final View shadow;

  private LayoutShareDialogBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView buttonBottom, @NonNull ConstraintLayout buttonTop,
      @NonNull ImageView buttonTopLeftIcon, @NonNull ImageView buttonTopRightIcon,
      @NonNull TextView buttonTopTextview, @NonNull RecyclerView customView,
      @NonNull LinearLayout dialogBackground, @NonNull ImageView ivShowLess,
      @NonNull TextView popUpTitle, @NonNull View shadow) {
    this.rootView = rootView;
    this.buttonBottom = buttonBottom;
    this.buttonTop = buttonTop;
    this.buttonTopLeftIcon = buttonTopLeftIcon;
    this.buttonTopRightIcon = buttonTopRightIcon;
    this.buttonTopTextview = buttonTopTextview;
    this.customView = customView;
    this.dialogBackground = dialogBackground;
    this.ivShowLess = ivShowLess;
    this.popUpTitle = popUpTitle;
    this.shadow = shadow;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutShareDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach false so the parent still supplies layout params.
    // Attaching is done afterwards by hand, which fails if attachToParent is true and parent is
    // null.
    View root = inflater.inflate(R.layout.layout_share_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutShareDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so a break leaves it naming the view that was not
    // found. If both ivShowLess and shadow are missing, the lookup stops at ivShowLess, which is
    // the one reported. Reordering the steps changes which missing id is reported first.
    missingId: {
      id = R.id.buttonBottom;
      TextView buttonBottom = ViewBindings.findChildViewById(rootView, id);
      if (buttonBottom == null) {
        break missingId;
      }

      id = R.id.buttonTop;
      ConstraintLayout buttonTop = ViewBindings.findChildViewById(rootView, id);
      if (buttonTop == null) {
        break missingId;
      }

      id = R.id.buttonTopLeftIcon;
      ImageView buttonTopLeftIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonTopLeftIcon == null) {
        break missingId;
      }

      id = R.id.buttonTopRightIcon;
      ImageView buttonTopRightIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonTopRightIcon == null) {
        break missingId;
      }

      id = R.id.buttonTopTextview;
      TextView buttonTopTextview = ViewBindings.findChildViewById(rootView, id);
      if (buttonTopTextview == null) {
        break missingId;
      }

      id = R.id.customView;
      RecyclerView customView = ViewBindings.findChildViewById(rootView, id);
      if (customView == null) {
        break missingId;
      }

      id = R.id.dialogBackground;
      LinearLayout dialogBackground = ViewBindings.findChildViewById(rootView, id);
      if (dialogBackground == null) {
        break missingId;
      }

      id = R.id.ivShowLess;
      ImageView ivShowLess = ViewBindings.findChildViewById(rootView, id);
      if (ivShowLess == null) {
        break missingId;
      }

      id = R.id.popUpTitle;
      TextView popUpTitle = ViewBindings.findChildViewById(rootView, id);
      if (popUpTitle == null) {
        break missingId;
      }

      id = R.id.shadow;
      // Typed as a plain View, so any view class carrying this id satisfies the lookup.
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      // The cast comes last, so a missing child is reported before a wrong root type. A root that
      // is not a NestedScrollView throws ClassCastException.
      return new LayoutShareDialogBinding((NestedScrollView) rootView, buttonBottom, buttonTop,
          buttonTopLeftIcon, buttonTopRightIcon, buttonTopTextview, customView, dialogBackground,
          ivShowLess, popUpTitle, shadow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
