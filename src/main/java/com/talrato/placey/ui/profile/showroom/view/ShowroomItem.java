/*
 * Builds a showroom tile in code: a rounded thumbnail over a grey background, a bottom gradient
 * carrying the title and the video and save counts, a lock icon, a "new" badge, a save button, a
 * repost icon and a progress wheel. setShowroomInfo stores the user and showroom and picks one
 * thumbnail source: the first uploading post, else the first failed task's post, else fPst. It
 * then fills in the texts and visibilities and ends with updateUploadState. Clicks go to an
 * OnShowroomClickListener, and a tap on the content also marks the showroom seen. refresh, clicks
 * and updateUploadState all read the stored showroom, so setShowroomInfo must run before any of
 * them.
 */
package com.talrato.placey.ui.profile.showroom.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrato.bitblast.ImageLoader;
import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.post.Post;
import com.talrato.placey.model.showroom.ShowroomInfo;
import com.talrato.placey.model.user.User;
import com.talrato.placey.service.publish.PublishTask;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.FeedUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.ProgressWheel;
import com.talrato.placey.widget.color.ColorCircleView;
import com.talrato.placey.widget.color.ColorRoundedCornerView;
import com.talrato.placey.widget.easyview.FreeLayout;
import com.talrato.placey.widget.rounded.RoundedImageView;

public class ShowroomItem extends FreeLayout {
  private OnShowroomClickListener listener;

  public static interface OnShowroomClickListener {
    public void onItemClick(ShowroomInfo showroom);
    public void onSaveClick(ShowroomInfo showroom);
  }

  private User user;
  private ShowroomInfo showroomInfo;
  /**
   * Id of the post whose thumbnail was last requested. Binding again with the same id skips
   * reloading the image.
   */
  private String lastPostId;

  public FreeLayout infoLayout;
  public FreeLayout contentLayout;

  public RoundedImageView thumbnail;
  public ImageView lockIcon;
  public TextView titleText;
  public TextView videoCountText;
  public TextView saveCountText;
  public FreeLayout newBadge;
  public ImageView saveIcon;
  public ImageView repostIcon;
  public ProgressWheel progressWheel;

  public ShowroomItem(Context context) {
    super(context);

    contentLayout = new FreeLayout(context);
    addChild(contentLayout, -2, -2);
    // Fixes the tile height at 223 dp.
    setHeightInDp(contentLayout, 223);

    /* Background */
    ColorRoundedCornerView background = new ColorRoundedCornerView(context);
    contentLayout.addChild(background, -1, -1);
    // The grey layer shows through wherever the thumbnail has not drawn an image.
    background.setColor(0xFFDBDBDB);

    thumbnail = new RoundedImageView(context);
    contentLayout.addChild(thumbnail, -1, -1);
    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

    /* Gradient */
    ImageView gradient = new ImageView(context);
    contentLayout.addChildWithRules(gradient, -1, -2, new int[]{12});
    gradient.setImageResource(R.drawable.gradient_bottom_up_round_bg);
    setHeightInDp(gradient, 44);

    /* Overlay */
    infoLayout = new FreeLayout(context);
    contentLayout.addChildWithRules(infoLayout, -1, -2, new int[]{12, 14});
    setPaddingInDp(infoLayout, 12, 0, 12, 12);

    lockIcon = new ImageView(context);
    infoLayout.addChildWithRules(lockIcon, -2, -2, new int[]{20});
    setWidthInDp(lockIcon, 20);
    setHeightInDp(lockIcon, 20);
    lockIcon.setImageResource(R.drawable.ic_lock);
    lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
    lockIcon.setVisibility(View.GONE);

    titleText = new TextView(context);
    infoLayout.addChildRelativeTo(titleText, -2, -2, new int[]{20}, lockIcon, new int[]{3});
    titleText.setTextColor(0xFFFFFFFF);
    titleText.setTextSize(14);
    setMarginInDp(titleText, 0, 8, 0, 0);

    videoCountText = new TextView(context);
    infoLayout.addChildRelativeTo(videoCountText, -2, -2, new int[]{20}, titleText, new int[]{3});
    videoCountText.setTypeface(Typeface.DEFAULT_BOLD);
    videoCountText.setTextColor(0xFFFFFFFF);
    videoCountText.setTextSize(12);
    videoCountText.setGravity(Gravity.CENTER_VERTICAL);

    /* Tinted icon from API 23 on, pre-coloured icon below */
    if (Build.VERSION.SDK_INT >= 23) {
      videoCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_video_f, 0, 0, 0);
      videoCountText.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
    } else {
      videoCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.video_icon_white_12, 0, 0, 0);
    }
    videoCountText.setCompoundDrawablePadding(DisplayUtils.dpToPx(6));

    saveCountText = new TextView(context);
    // Placed below the title and beside the video count, so it follows the count's width.
    infoLayout.addChildRelativeToBoth(saveCountText, -2, -2, titleText, new int[]{3}, videoCountText, new int[]{17});
    saveCountText.setTypeface(Typeface.DEFAULT_BOLD);
    saveCountText.setTextColor(0xFFFFFFFF);
    saveCountText.setTextSize(12);
    saveCountText.setGravity(Gravity.CENTER_VERTICAL);
    if (Build.VERSION.SDK_INT >= 23) {
      saveCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_collect_f, 0, 0, 0);
      saveCountText.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
    } else {
      saveCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.saved_icon_white_12, 0, 0, 0);
    }
    saveCountText.setCompoundDrawablePadding(DisplayUtils.dpToPx(6));
    setMarginInDp(saveCountText, 12, 0, 0, 0);

    /* Badge */
    newBadge = new FreeLayout(context);
    contentLayout.addChildWithRules(newBadge, -2, -2, new int[]{20, 10});
    newBadge.setBackgroundResource(R.drawable.round_corner_white_bg_40);
    // Clips the badge's contents to the outline of its rounded background.
    newBadge.setClipToOutline(true);
    setHeightInDp(newBadge, 24);
    setPaddingInDp(newBadge, 8, 0, 8, 0);
    setMarginInDp(newBadge, 12, 12, 0, 0);

    ColorCircleView circle = new ColorCircleView(context);
    newBadge.addChildWithRules(circle, -2, -2, new int[]{15});

    circle.setColor(0xFFEF3E35);
    circle.setStyle(Paint.Style.FILL);
    setWidthInDp(circle, 8);
    setHeightInDp(circle, 8);

    TextView badgeText = new TextView(context);
    newBadge.addChildRelativeTo(badgeText, -2, -2, new int[]{13}, circle, new int[]{17});
    badgeText.setTextColor(0xFF000000);
    badgeText.setTextSize(10);
    badgeText.setTypeface(null, Typeface.BOLD);
    badgeText.setText(R.string.new_post);
    setMarginInDp(badgeText, 8, 0, 0, 0);

    saveIcon = new ImageView(context);
    contentLayout.addChildWithRules(saveIcon, -2, -2, new int[]{10, 21});
    saveIcon.setImageResource(R.drawable.ic_collect_s);
    saveIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));
    setWidthInDp(saveIcon, 32);
    setHeightInDp(saveIcon, 32);
    setMarginInDp(saveIcon, 0, 12, 12, 0);

    /* Repost */
    repostIcon = new ImageView(context);
    contentLayout.addChildWithRules(repostIcon, -2, -2, new int[]{13});
    repostIcon.setImageResource(R.drawable.repost_btn_reupload);
    setWidthInDp(repostIcon, 48);
    setHeightInDp(repostIcon, 48);

    // Casts the context to Activity, so this view can only be built with an Activity context; any
    // other context throws a ClassCastException.
    View progress = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.progress, null);
    // Attached to the item itself rather than to contentLayout.
    addChildWithRules(progress, -2, -2, new int[]{13});
    progressWheel = (ProgressWheel) progress.findViewById(R.id.progress_wheel);
    setWidthInDp(progressWheel, 44);
    setHeightInDp(progressWheel, 44);

    // Taps on the save icon go to its own listener; taps anywhere else on the item open the
    // showroom.
    this.setOnClickListener(this::onContentClick);
    saveIcon.setOnClickListener(this::onSaveClick);
  }

  /**
   * The listener runs first. After that the showroom is marked seen and the badge is recomputed
   * from isNew(). This dereferences showroomInfo, so it needs a prior setShowroomInfo.
   */
  private void onContentClick(View v) {
    if (listener != null) {
      listener.onItemClick(showroomInfo);
    }

    UserPrefs.getInstance(getContext()).markShowroomSeen(showroomInfo);
    newBadge.setVisibility(showroomInfo.isNew() ? View.VISIBLE : View.INVISIBLE);
  }

  private void onSaveClick(View v) {
    if (listener != null) {
      listener.onSaveClick(showroomInfo);
    }
  }

  public ShowroomInfo getShowroomInfo() {
    return showroomInfo;
  }

  /**
   * Rebinds with the stored user and showroom so that changed counts or upload state are redrawn.
   */
  public void refresh() {
    this.setShowroomInfo(user, showroomInfo);
  }

  /**
   * Only the current user's own showrooms show upload state, and at most one indicator at a time.
   * Pending uploads win over failed tasks. Example: one uploading post and two failed tasks show
   * only the wheel.
   */
  public void updateUploadState(User user) {
    progressWheel.setVisibility(View.GONE);
    repostIcon.setVisibility(View.GONE);

    if (user.isMe()) {
      if (showroomInfo.getUploadingPosts().size() > 0) {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.setProgress(showroomInfo.getUploadingProgress());

        Post post = showroomInfo.getUploadingPosts().get(0);
        // Reloads the thumbnail only when the first pending post changes, so progress updates do
        // not reload the same image.
        if (!TextUtils.equals(lastPostId, post.id)) {
          lastPostId = post.id;
          FeedUtils.loadThumbnail(getContext(), post.displayResources, thumbnail);
        }
      } else if (showroomInfo.getFailedTasks().size() > 0) {
        repostIcon.setVisibility(View.VISIBLE);

        Post post = showroomInfo.getFailedTasks().get(0).post;
        String postId = post.id;
        if (!TextUtils.equals(lastPostId, postId)) {
          lastPostId = postId;
          FeedUtils.loadThumbnail(getContext(), post.displayResources, thumbnail);
        }
      }
    }
  }

  public void setOnShowroomClickListener(OnShowroomClickListener listener) {
    this.listener = listener;
  }

  public void setShowroomInfo(User user, ShowroomInfo showroomInfo) {
    this.user = user;
    this.showroomInfo = showroomInfo;
    // Gives the showroom a back-reference to this view.
    this.showroomInfo.setShowroomItem(this);

    // Records an analytics event only when a thumbnail loads successfully; load errors are
    // ignored.
    com.talrato.bitblast.Action.Callback callback = new com.talrato.bitblast.Action.Callback() {
      @Override
      public void onSuccess() {
        Analytics.track("Showroom");
      }

      @Override
      public void onError() {
      }
    };

    // Thumbnail priority: the uploading post, then the failed post, then fPst. When the chosen id
    // equals lastPostId, the image already shown stays.
    if (showroomInfo.getUploadingPosts().size() > 0) {
      Post post = showroomInfo.getUploadingPosts().get(0);
      if (!TextUtils.equals(lastPostId, post.id)) {
        lastPostId = post.id;
        FeedUtils.loadThumbnail(getContext(), post.displayResources, post.id,
            thumbnail, callback);
      }
    } else if (showroomInfo.getFailedTasks().size() > 0) {
      Post post = showroomInfo.getFailedTasks().get(0).post;
      String postId = post.id;
      if (!TextUtils.equals(lastPostId, postId)) {
        lastPostId = postId;
        FeedUtils.loadThumbnail(getContext(), post.displayResources, post.id,
            thumbnail, callback);
      }
    } else if (!TextUtils.isEmpty((showroomInfo.fPst.id)) && !TextUtils.equals(lastPostId, showroomInfo.fPst.id)) {
      lastPostId = showroomInfo.fPst.id;
      FeedUtils.loadThumbnail(getContext(), showroomInfo.fPst.displayResources, showroomInfo.fPst.id,
          thumbnail, callback);
    }

    lockIcon.setVisibility(showroomInfo.isShow() ? View.GONE : View.VISIBLE);

    // Renders the name in bold by parsing it as HTML.
    titleText.setText(Html.fromHtml("<b>" + showroomInfo.getSrmN() + "</b>"));
    videoCountText.setText(TextDecorator.formatCompactNumber(showroomInfo.count));
    saveCountText.setText(TextDecorator.formatCompactNumber(showroomInfo.saveCnt));

    // With zero saves the text is hidden but keeps its space in the row.
    saveCountText.setVisibility(showroomInfo.saveCnt > 0 ? View.VISIBLE : View.INVISIBLE);

    // The save button is hidden on the user's own showrooms.
    saveIcon.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
    saveIcon.setImageResource(showroomInfo.isSave ? R.drawable.ic_collect_f : R.drawable.ic_collect_s);
    // A saved showroom shows the filled icon untinted; an unsaved one shows the outline icon
    // tinted white.
    saveIcon.setImageTintList(showroomInfo.isSave ? null : ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.white)));

    newBadge.setVisibility(showroomInfo.isNew() ? View.VISIBLE : View.INVISIBLE);

    repostIcon.setVisibility(View.GONE);
    // Both indicators are cleared before updateUploadState decides which one, if any, to show.
    progressWheel.setVisibility(View.GONE);
    updateUploadState(user);
  }
}
