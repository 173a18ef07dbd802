/*
 * Camera screen for normal recording. On view creation it styles the bonus and squad labels, loads
 * how often the moving tip has been shown, and starts three UI flows: the earn-bonus and
 * nearby-users setup, a one-time tap-hand hint over the record button, and the moving tip
 * animation. Bonus display chains from float message to a delayed animate-out to the bonus rush
 * label, which hides after 3 seconds by a deadline stored in the label's tag. Starting a recording
 * removes the hand hint and clears its preference. Finishing a recording passes the clip's uri and
 * metadata to CaptureActivity.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.rastermill.FrameSequenceImageView;
import android.support.rastermill.FrameSequenceDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.log.Logger;
import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.poi.GeoInfo;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.capture.widget.CameraRecordButton;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.AnimationUtils2;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.TextDecorator;
import com.talrato.placey.widget.ball.UserBallController;
import com.talrato.placey.widget.ball.UserBallView;

import java.util.Collections;

/**
 * 一般拍攝
 */

public class NormalCameraDashboard extends BaseCameraDashboard implements FrameSequenceDrawable.OnFinishedListener {

  @BindView(R.id.textview_bonus)
  TextView bonusText;

  @BindView(R.id.textview_popin_squad)
  TextView popInSquadText;

  @BindView(R.id.moving_tips)
  FrameLayout movingTipsLayout;

  @BindView(R.id.iv_moving)
  FrameSequenceImageView movingImage;

  /**
   * Created in showRecordHint's pre-draw pass and non-null only while the hint is on screen;
   * removeRecordHint relies on null to mean there is nothing to remove.
   */
  FrameSequenceImageView clickHandImage;
  /**
   * When null, showEarnBonus does nothing and showPopInUsers hides the nearby-users strip again.
   */
  public GeoInfo geoInfo;
  /**
   * Mirrors the count saved in UserPrefs; showMovingTips shows the tip only while this is below 1,
   * so only the first time.
   */
  private int movingTipsShownCount;
  /**
   * Built on the first showPopInUsers() call and reused; showBonusAfterAnimation reads the bonus
   * count from it, so that path needs showPopInUsers to have run first.
   */
  private UserBallController userBallController;

  /**
   * A 300 ms entrance that fades alpha from 0 to 1 while sliding up from one full own-height below
   * to the laid-out spot; the true flag makes both parts share the set's interpolator.
   */
  private Animation createBonusAnimation() {
    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
    alphaAnimation.setDuration(300);

    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    translateAnimation.setDuration(300);

    AnimationSet out = new AnimationSet(true);
    out.addAnimation(alphaAnimation);
    out.addAnimation(translateAnimation);

    out.setDuration(300);
    return out;
  }

  /**
   * Runs once the float message has animated out: it clears the float message and shows the bonus
   * rush label for the controller's current bonus count.
   */
  private void showBonusAfterAnimation(Animation animation) {
    removeFloatMessage();
    showBonusRush(userBallController.getBonusCount());
  }

  private void animateBonusIn(View view) {
    AnimationUtils2.animateOut(view, null, (Animation a) -> showBonusAfterAnimation(a));
  }

  /**
   * Leaves the float message up for 300 ms on the main thread, then animates it out, which in turn
   * leads to the bonus rush label.
   */
  private void scheduleBonusAnimation(View view) {
      postToMainDelayed(() -> animateBonusIn(view), 300);
  }

  // 3 秒後隱藏 bonus
  private void hideBonusText() {
    // The tag holds a hide deadline of set time plus 3000 ms, and every later showBonusRush
    // overwrites it, so only the last delayed call hides. For example, if the label is shown at
    // t=0 and again at t=1000, the call at t=3000 sees deadline 4000 and skips, and the call at
    // t=4000 fades it. The tag is set before this call is ever posted.
    long bonusTime = (long) bonusText.getTag();
    if (System.currentTimeMillis() >= bonusTime && bonusText.isShown()) { // 重複時間只顯示最後一次
      bonusText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
      bonusText.setVisibility(View.INVISIBLE);
    }
  }

  private void scrollToCenter() {
    // showPopInUsers makes the inner layout one ball width wider on each side, so scrolling by one
    // ball width leaves the extra width split off-screen at both edges.
    nearbyUsersScrollLayout.scrollTo(DisplayUtils.dpToPx(UserBallView.ballSize), 0);
  }

  /**
   * Runs when the moving tip has finished fading in and starts its frame sequence, whose end calls
   * onFinished. isAdded() skips the work if the fragment was detached before the callback.
   */
  private void stopMovingAnimation(Animation animation) {
    if (isAdded()) {
      movingImage.startAnimation();
    }
  }

  /**
   * The tip is set to GONE only after its fade-out ends, and only while the fragment is still
   * attached.
   */
  private void onMovingTipsHidden(Animation animation) {
    if (isAdded()) {
      movingTipsLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Clipping to an outline with 18 dp corners, computed from the view's current size, gives the
    // bonus label rounded ends.
    bonusText.setClipToOutline(true);
    bonusText.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DisplayUtils.dpToPx(18));
      }
    });
    popInSquadText.setShadowLayer(5f, 0f, 0f, Color.BLACK);
    popInSquadText.setGravity(Gravity.CENTER);

    // Read before showMovingTips() runs below, so its first-time check sees the stored count.
    movingTipsShownCount = UserPrefs.getInstance(requireContext()).getMovingTipsShownCount();
    // When the moving frame sequence ends, onFinished fades the tip out.
    movingImage.setOnFinishedListener(this);

    startPopInAnimation();
    showRecordHint();
    showMovingTips();
  }

  @Override
  protected void clearTransientUi() {
    // Returns early if the tip is already gone; otherwise it animates the tip out and sets GONE
    // only in the callback.
    if (movingTipsLayout.getVisibility() == View.GONE) return;
    AnimationUtils2.animateOut(movingTipsLayout, null, (Animation a) -> onMovingTipsHidden(a));
  }

  @Override
  protected boolean shouldCancelRecording() {
    // Recording is cancelled while the location service still needs to prompt for location.
    return LocationService.getService(getContext()).needsLocationPrompt();
  }

  protected CharSequence getEarnBonusText(String name) {
    // Fills the name into the earn-bonus string and passes the name as the text to style in bold.
    return TextDecorator.formatWithTypeface(getString(R.string.earn_bonus_normal, name), Typeface.BOLD, Collections.singletonList(name));
  }

  /**
   * 非同步分開，第一次顯示 Bonus
   */
  protected void startPopInAnimation() {
    // isPopInEnabled() returns false, so the earn-bonus message is skipped here; the nearby-users
    // strip is still set up 500 ms later.
    if (isPopInEnabled())
      showEarnBonus();
    postToMainDelayed(() -> showPopInUsers(), 500);
  }

  @Override public void onFinished(FrameSequenceDrawable drawable) {
    // Called when the moving tip's frame sequence ends.
    clearTransientUi();
  }

  @Override
  protected void onRecordFinished(Uri uri, MediaMetadata metadata) {
    super.onRecordFinished(uri, metadata);

    Analytics.trackEvent("Studio", "RecordButton", "Recorded");
    // The same metadata object is passed as both metadata arguments of finishWithOriginal.
    if (getActivity() != null && getActivity() instanceof CaptureActivity) {
      ((CaptureActivity) getActivity()).finishWithOriginal(uri, metadata, metadata);
    }
  }

  private void removeRecordHint() {
    // Null means no hint is showing. Storing false makes showRecordHint skip the hint on later
    // screens.
    if (clickHandImage != null) {
      ((ViewGroup) getView()).removeView(clickHandImage);
      clickHandImage = null;
      UserPrefs.getInstance(getContext()).putBoolean("record_hand_click_hint", false);
    }
  }

  @Override protected void onRecordStarted() {
    super.onRecordStarted();

    removeRecordHint();

    // A missing or empty launch_from counts as "home". Only "home" sends analytics; "geoinfo" and
    // "checkin" do nothing, and any other value matches no case.
    String launchFrom = getActivity().getIntent().getStringExtra("launch_from");
    if (TextUtils.isEmpty(launchFrom)) launchFrom = "home";
    switch (launchFrom) {
      case "home":
        Analytics.trackEvent("Studio", "Next", "Record");
        Analytics.trackScreen("Studio_CameraRecord");
        break;
      case "geoinfo":
        break;
      case "checkin":
        break;
    }
  }

  @Override public void onRecordingStateChanged(CameraRecordButton recordButton, boolean isRecording) {
    super.onRecordingStateChanged(recordButton, isRecording);
  }

  @Override
  public void setControlsVisible(boolean visible) {
    super.setControlsVisible(visible);
    // INVISIBLE keeps the strip's space in the layout. The bonus and squad labels are only hidden
    // here; showing the controls does not bring them back.
    nearbyUsersScrollLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    if (!visible) {
      bonusText.setVisibility(View.INVISIBLE);
      popInSquadText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Only a positive count shows a bonus label; zero or a negative count makes showBonusRush return
   * at once.
   */
  boolean isValidBonusCount(int count) { return count > 0; }

  @SuppressLint("ClickableViewAccessibility")
  private void showPopInUsers() {
    // Screen width plus one ball width on each side; for example, a 1080 px screen and a ball of
    // 60 px give 1200 px.
    nearbyUsersLayout.getLayoutParams().width = DisplayUtils.getScreenWidth() + 2 * DisplayUtils.dpToPx(UserBallView.ballSize);
    nearbyUsersLayout.requestLayout();
    nearbyUsersScrollLayout.setVisibility(View.VISIBLE);
    nearbyUsersScrollLayout.setVerticalScrollBarEnabled(false);
    nearbyUsersScrollLayout.setHorizontalScrollBarEnabled(false);
    // Consuming every touch keeps the user from scrolling the strip, so only scrollToCenter moves
    // it.
    nearbyUsersScrollLayout.setOnTouchListener((v, event) -> true);
    // Posted so the scroll runs after the new width has been laid out.
    postToMain(() -> scrollToCenter());

    if (userBallController == null) userBallController = new UserBallController(getContext(), nearbyUsersLayout);

    Logger.log("[showPopInUserAnim] geoInfo: " + geoInfo);
    // Without a geoInfo, the strip that was just made visible is hidden again.
    if (geoInfo == null) {
      nearbyUsersScrollLayout.setVisibility(View.INVISIBLE);
    }
  }

  private void showMovingTips() {
    // Skips the tip if it was shown before or is already visible. The count is increased and saved
    // before the tip appears.
    if (movingTipsShownCount >= 1 || movingTipsLayout.getVisibility() == View.VISIBLE) return;
    UserPrefs.getInstance(requireContext()).setMovingTipsShownCount(++movingTipsShownCount);

    movingTipsLayout.setVisibility(View.VISIBLE);
    AnimationUtils2.animateIn(movingTipsLayout, null, (Animation a) -> stopMovingAnimation(a));
  }

  private boolean isPopInEnabled() {
    return false;
  }

  private void showEarnBonus() {
    if (geoInfo == null) return;
    showFloatMessage(getEarnBonusText(geoInfo.getName()), (View view) -> scheduleBonusAnimation(view));
  }

  private void showBonusRush(int bonusCount) {
    // A count of 1 gives 1.1, 2 or 3 give 1.5, and 4 or more give 2.0. Non-positive counts return
    // here, so content is never null below.
    if (!isValidBonusCount(bonusCount)) return;
    String content = null;
    if (bonusCount == 1) {
      content = getString(R.string.popin_bonus_rush, "1.1");
    } else if (bonusCount == 2 || bonusCount == 3) {
      content = getString(R.string.popin_bonus_rush, "1.5");
    } else if (bonusCount >= 4) {
      content = getString(R.string.popin_bonus_rush, "2.0");
    }

    // remain the same
    if (TextUtils.equals(bonusText.getText().toString(), content)) return;
    // The float message is cleared even while recording, but the bonus label is shown only when
    // not recording.
    removeFloatMessage();
    if (isRecording()) return;

    bonusText.setText(content);
    bonusText.setVisibility(View.VISIBLE);
    // Hide deadline, read by hideBonusText when the delayed call fires.
    bonusText.setTag(System.currentTimeMillis() + 3000);
    bonusText.startAnimation(createBonusAnimation());

    postToMainDelayed(() -> hideBonusText(), 3000); // hide after 3 seconds
  }

  /**
   * Start and finish progress colours come from the application context, so they do not depend on
   * the fragment being attached.
   */
  @Override public int getStartProgressColor() { return ContextCompat.getColor(ApplicationLoader.getContext(), R.color.text_a40); }
  @Override public int getFinishProgressColor() { return ContextCompat.getColor(ApplicationLoader.getContext(), R.color.highlight); }

  /**
   * 拍攝新手提示
   */
  private void showRecordHint() { // show record hand hint
    // Defaults to true, so the hint shows until removeRecordHint stores false.
    if (!UserPrefs.getInstance(getContext()).getBoolean("record_hand_click_hint", true)){
      return;
    }
    // Deferred to the first pre-draw, when the parent's width and the record button's position
    // have been measured.
    getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        ViewGroup parent = (ViewGroup) getView();
        // Removed at once so the hint is added only on the first pre-draw.
        parent.getViewTreeObserver().removeOnPreDrawListener(this);

        clickHandImage = new FrameSequenceImageView(getContext());
        clickHandImage.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dpToPx(72), DisplayUtils.dpToPx(72)));
        clickHandImage.setLoopBehavior(FrameSequenceDrawable.LOOP_INF);
        clickHandImage.setAnimationResource(R.raw.click_hand);
        // The root is cast to ViewGroup and the child's params to RelativeLayout.LayoutParams
        // below, so the root view must be a RelativeLayout.
        parent.addView(clickHandImage);

        // The start margin is half the parent width, reduced by the 72 dp hint size in RTL; for
        // example, a 1080 px wide parent gives 540 px.
        int translationX = (parent.getWidth()) / 2;
        if (DisplayUtils.isRtl()) translationX -= DisplayUtils.dpToPx(72);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clickHandImage.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, recordView.getId());
        layoutParams.setMarginStart(translationX);
        // The hint is aligned to recordView's top and then moved down by the record button's y
        // within its parent.
        layoutParams.topMargin = (int) recordButton.getY();
        clickHandImage.setLayoutParams(layoutParams);
        // Returning true lets the current frame draw.
        return true;
      }
    });
  }

  @Override public int getLayoutResId() { return R.layout.bg_dashboard_camera; }
}
