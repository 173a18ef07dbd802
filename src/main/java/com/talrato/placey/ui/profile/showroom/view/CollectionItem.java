/*
 * Extends the showroom tile with the owner's round avatar placed next to the info overlay. On each
 * bind it re-shows the thumbnail, the counts and the save icon, and hides the lock. When the
 * showroom is not shown or has no posts, it blanks the badge, thumbnail and counts. It also
 * records an analytics event on every bind.
 */
package com.talrato.placey.ui.profile.showroom.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.talrato.placey.R;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.UserUtils;
import com.talrato.placey.widget.CircleImageView;

public class CollectionItem extends ShowroomItem {
  public CircleImageView avatarImage;

  public CollectionItem(Context context) {
    super(context);
    avatarImage = new CircleImageView(context);
    contentLayout.addChildRelativeTo(avatarImage, -2, -2, new int[]{20}, infoLayout, new int[]{2});
    avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    avatarImage.setImageResource(R.drawable.pic_no_photo);
    setWidthInDp(avatarImage, 36);
    setHeightInDp(avatarImage, 36);
    setMarginInDp(avatarImage, 12, 0, 0, 0);
  }

  @Override
  public void setShowroomInfo(User user, ShowroomInfo showroomInfo) {
    super.setShowroomInfo(user, showroomInfo);
    final boolean setupOn = showroomInfo.isShow();
    // Tiles are reused, so every view the later branch may hide is made visible again first.
    thumbnail.setVisibility(View.VISIBLE);
    videoCountText.setVisibility(View.VISIBLE);
    saveCountText.setVisibility(View.VISIBLE);
    lockIcon.setVisibility(View.GONE);
    saveIcon.setVisibility(View.VISIBLE);
    UserUtils.loadHeadshot(getContext(), showroomInfo.owner, avatarImage);

    // INVISIBLE rather than GONE keeps the hidden views' space, so the avatar and title stay where
    // they are.
    if (!setupOn || showroomInfo.count == 0) {
      newBadge.setVisibility(View.INVISIBLE);
      thumbnail.setVisibility(View.INVISIBLE);
      videoCountText.setVisibility(View.INVISIBLE);
      saveCountText.setVisibility(View.INVISIBLE);
    }

    Analytics.track("Save_Collections");
  }
}
