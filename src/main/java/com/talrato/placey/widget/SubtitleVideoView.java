/*
 * Shows a tutorial video overlay that plays a stream with a KSY texture player and draws timed
 * subtitle lines over it. showWithListener stores the video URL and subtitle path format, then
 * adds the view to a parent. Attaching inflates the layout, binds the child views and starts
 * asynchronous preparation, and a reveal animation runs 100 ms later. Once the player is prepared,
 * the nested handler loads the subtitle lines and polls the playback position every 30 ms to move
 * the progress bar and the shown line. Closing, completion and detaching all go through
 * pausePlayback, which stops the polling; detaching also releases the player.
 */
package com.talrato.placey.widget;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.app.util.AssetsHelper;
import com.talrato.app.util.LocalityUtils;
import com.talrato.placey.R;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.SubtitleController;
import com.talrato.placey.util.ViewAnimations;
import com.google.common.collect.Lists;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;

import java.util.List;

public class SubtitleVideoView extends RelativeLayout {
  public static final String TAG = SubtitleVideoView.class.getSimpleName();

  /**
   * Polls the player on the looper of the thread that builds the view, and holds the subtitle
   * state for one playback: the loaded flag, the furthest position seen and whether the ten-second
   * event was sent.
   */
  private static class SubtitleHandler extends Handler {
    private final SubtitleController subtitleController = new SubtitleController();
    private int lastPosition;
    private boolean tenSecondsReported, subtitlesLoaded;
    private final SubtitleVideoView owner;

    SubtitleHandler(SubtitleVideoView owner) {
      this.owner = owner;
      // The lambda reads owner.subtitleTextView only when the text changes, so building the
      // handler before the view fields are bound is fine.
      subtitleController.setOnTextChangeListener(text -> owner.subtitleTextView.setText(text));
    }

    /**
     * Called both from onVideoPrepared and from play; the guard makes the second call a no-op, so
     * only one chain of polling messages runs per reset. The flag is set even when reading throws,
     * so polling and progress still run without subtitles.
     */
    void loadSubtitles() {
      if (!subtitlesLoaded) {
        try {
          List<String> lines = Lists.newArrayList();
          // The format takes the locale language as its only argument, e.g. a format ending in
          // "_%s" with language "fr" ends in "_fr".
          String url = String.format(owner.subtitleUrlFormat, LocalityUtils.getLocaleLanguage());
          Logger.info(TAG, "start:: " + owner.subtitleUrlFormat + ">> " + url);
          lines.addAll(AssetsHelper.readLines(owner.getContext(), url));
          // fall back to the English subtitles
          if (lines.isEmpty()) {
            lines.addAll(AssetsHelper.readLines(owner.getContext(), String.format(owner.subtitleUrlFormat, "en")));
          }
          subtitleController.setLines(lines);
        } catch (Exception e) {
          e.printStackTrace();
        }
        subtitlesLoaded = true;
        // Starts the polling loop; handleMessage re-posts itself as long as the view is attached
        // and subtitles stay loaded.
        sendEmptyMessage(0);
      }
    }

    /**
     * Clearing subtitlesLoaded and removing pending messages together end the polling loop; a
     * later loadSubtitles reads the lines again and restarts it.
     */
    void reset() {
      tenSecondsReported = false;
      subtitlesLoaded = false;
      lastPosition = 0;
      subtitleController.clear();
      owner.progressBar.setProgress(0);
      removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
      // When detached or after reset the message is not re-posted, which is what stops the loop.
      if (owner.isAttachedToWindow() && subtitlesLoaded) {
        int currentPosition = (int) owner.videoView.getCurrentPosition();
        // Only forward movement updates the UI: after a seek back, positions at or below
        // lastPosition leave the bar and the subtitle line unchanged until playback passes it
        // again.
        if (currentPosition > lastPosition) {
          lastPosition = currentPosition;
          owner.progressBar.setProgress(currentPosition);
          subtitleController.update(currentPosition);
        }
        // Sent once per reset cycle, on the first poll above 10000 ms, e.g. at 10030 ms.
        if (!tenSecondsReported && currentPosition > 10 * 1000) {
          tenSecondsReported = true;
          Analytics.trackEvent("Studio", "VideoView10sec");
        }
        sendEmptyMessageDelayed(0, 30);
      }
    }
  }

  @BindView(R.id.videoview) KSYTextureView videoView;
  @BindView(R.id.progressbar) ProgressBar progressBar;
  @BindView(R.id.button_close) ImageButton closeButton;
  @BindView(R.id.tv_subtitle) TextView subtitleTextView;
  String subtitleUrlFormat;
  String videoUrl;
  SubtitleVideoView.PlaybackListener playbackListener;
  SubtitleVideoView.SubtitleHandler subtitleHandler = new SubtitleHandler(this);

  public SubtitleVideoView(Context context) {
    this(context, null);
  }

  public SubtitleVideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SubtitleVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Runs on each attach: inflates the layout into this view and binds the four child fields, which
   * must happen before prepareVideo uses videoView.
   */
  private void initViews() {
    RelativeLayout.inflate(getContext(), R.layout.subtitle_video_view, this);

    // Consumes every touch so taps on the overlay do not reach views underneath it.
    setOnTouchListener((v, event) -> true);

    ButterKnife.bind(this);

    ViewGroup.MarginLayoutParams layout = (MarginLayoutParams) progressBar.getLayoutParams();
    // Moves the progress bar down by the status bar height.
    layout.topMargin += DisplayUtils.getStatusBarHeight();
    progressBar.setLayoutParams(layout);

    closeButton.setOnClickListener(v -> onCloseClicked(v));
    subtitleTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Empty text hides the subtitle line; any text shows it.
        subtitleTextView.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
      }
    });
    subtitleTextView.setVisibility(INVISIBLE);

  }

  /**
   * onVideoPrepared runs once the player is ready. A failing data source or prepare call is only
   * printed, leaving the overlay without video.
   */
  private void prepareVideo() {
    videoView.setOnPreparedListener(this::onVideoPrepared);
    videoView.setOnCompletionListener(this::onVideoCompleted);
    try {
      videoView.setDataSource(videoUrl);
      videoView.prepareAsync();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onCloseClicked(View v) {
    Analytics.trackEvent("Studio", "VideoClose");
    Analytics.logEvent("Studio_TutorialVideoClose");
    hide();
  }

  /**
   * The bar is sized in milliseconds so polled positions map onto it directly: a 90000 ms video
   * gives max 90000, and a poll at 45000 ms fills half the bar.
   */
  private void onVideoPrepared(IMediaPlayer mp) {
    progressBar.setMax((int) videoView.getDuration());
    subtitleHandler.loadSubtitles();
    videoView.setVideoScalingMode(2);
  }

  /**
   * Reset comes before hiding so no poll runs during the hide animation.
   */
  private void onVideoCompleted(IMediaPlayer mp) {
    Analytics.trackEvent("Studio", "VideoFinish");
    subtitleHandler.reset();
    hide();
  }

  private void animateIn() {
    ViewAnimations.circularReveal(this, new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        setVisibility(VISIBLE);
        if (playbackListener != null) {
          playbackListener.onShown();
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    });
  }

  /**
   * When the hide animation ends, the listener hears first, then playback pauses and the view
   * leaves its parent, which triggers onDetachedFromWindow and the player release.
   */
  public void hide() {
    ViewAnimations.circularHide(this, new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator anim) {
      }

      @Override
      public void onAnimationEnd(Animator anim) {
        if (playbackListener != null) {
          playbackListener.onHidden();
        }
        pausePlayback();
        DisplayUtils.removeFromParent(SubtitleVideoView.this);
      }

      @Override
      public void onAnimationCancel(Animator anim) {
      }

      @Override
      public void onAnimationRepeat(Animator anim) {
      }

    });
  }

  public void play() {
    videoView.start();
    subtitleHandler.loadSubtitles();
  }

  /**
   * The duration event is sent only while the video is playing. On a normal close this runs twice,
   * from hide and then from detach; the second run finds the video paused and logs nothing.
   */
  public void pausePlayback() {
    if (videoView.isPlaying()) {
      Bundle bundle = new Bundle();
      bundle.putString("duration", String.valueOf((int) videoView.getDuration()));
      Analytics.logEvent("Studio_TutorialVideo", bundle);
    }
    subtitleHandler.reset();
    videoView.pause();
  }

  public void show(ViewGroup parentView, String videoUrl, String subtitleUrlFormat) {
    showWithListener(parentView, videoUrl, subtitleUrlFormat, null);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    Analytics.trackEvent("Studio", "VideoPlay");
    initViews();
    prepareVideo();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    pausePlayback();
    // pausePlayback has already reset the handler, so no poll is pending when the player is
    // released.
    videoView.release();
  }

  /**
   * The fields must be set before addView, because adding to an attached parent triggers
   * onAttachedToWindow, which reads videoUrl in prepareVideo.
   */
  public void showWithListener(ViewGroup parentView, String videoUrl, String subtitleUrlFormat, SubtitleVideoView.PlaybackListener playbackListener) {
    this.subtitleUrlFormat = subtitleUrlFormat;
    this.videoUrl = videoUrl;
    this.playbackListener = playbackListener;

    parentView.addView(this);
    setVisibility(INVISIBLE);
    postDelayed(() -> animateIn(), 100);
  }

  public interface PlaybackListener {
    void onShown();

    void onHidden();
  }
}
