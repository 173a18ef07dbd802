/*
 * Round user avatar that crops its image to fill the circle, adds a 2 dp border outside the layout
 * editor, and loads the user's headshot through UserUtils.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talrato.placey.model.user.User;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.util.DisplayUtils;

public class UserIconView extends CircleImageView {
  public UserIconView(Context context) {
    super(context);
    setupView();
  }

  public UserIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView();
  }

  public UserIconView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupView();
  }

  protected void setupView() {
    setScaleType(ImageView.ScaleType.CENTER_CROP);

    // Layout editor previews skip the dp conversion and keep whatever border width the base class
    // set.
    if (!isInEditMode()) {
      setBorderWidth(DisplayUtils.dpToPx(2.0F));
    }
  }

  /**
   * user must not be null. A user with an empty or null id leaves the current image as it is.
   */
  public void setUser(User user) {
    if (!TextUtils.isEmpty(user.id)) {
      UserUtils.loadHeadshot(getContext(), user, this);
    }
  }
}
