/*
 * Plays a chosen video in a looping player and lets the user pick a frame range on a trimmer
 * strip, then exports that range. The flow is onCreate loading metadata and a pooled player,
 * onViewCreated preparing it, onPlayerPrepared computing the default range, an FFmpeg cancel, and
 * setupTrimmer on the UI thread. When the trimmer's frames are loaded, applyTrimRange creates the
 * PlaybackHandler. That handler polls the player and broadcasts the current frame, which
 * frameReceiver turns back into the trimmer indicator. Range and indicator callbacks from the
 * trimmer seek the player. Next pauses playback and hands the range to a VideoExportTask.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.ffmpeg.FFmpegWrapper;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.service.core.ServiceRegistry;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.CaptureDashboard;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.gallery.GalleryCache;
import com.talrato.placey.ui.gallery.MediaRotationReader;
import com.talrato.placey.ui.post.player.PlayerPool;
import com.talrato.placey.ui.post.player.VideoPlayer;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.VideoUtils;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.color.MaskView;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.widget.videotrimmer.VideoTrimmer;
import com.talrato.placey.R;
import com.ksyun.media.player.IMediaPlayer;

import org.parceler.Parcels;

public class VideoTrimmingDashboard extends CaptureDashboard implements VideoTrimmer.RangeChangeListener {

  private static final String TAG = VideoTrimmingDashboard.class.getSimpleName();

  /**
   * The fields below are bound by ButterKnife in onViewCreated and are only valid after that call.
   */
  @BindView(com.talrato.placey.R.id.texture_view) public TextureView textureView;
  @BindView(com.talrato.placey.R.id.video_trimmer) VideoTrimmer videoTrimmer;
  @BindView(R.id.action_bar) HapticActionBar actionBar;
  @BindView(com.talrato.placey.R.id.mask_view) MaskView maskView;
  @BindView(com.talrato.placey.R.id.nextButton) TextView nextButton;
  @BindView(com.talrato.placey.R.id.slideLayout) RelativeLayout slideLayout;
  @BindView(com.talrato.placey.R.id.rotateIcon) ImageView rotateIcon;
  @BindView(com.talrato.placey.R.id.slideHint) TextView slideHint;
  @BindView(com.talrato.placey.R.id.viewRotate) RelativeLayout viewRotate;
  /**
   * Sized to the fragment's root view each time an export starts.
   */
  private final Rect exportRect = new Rect();

  /**
   * Null until the trimmer has finished loading its frames; exportVideo and the lifecycle methods
   * check it for that reason.
   */
  private PlaybackHandler playbackHandler;

  private MediaMetadata metadata;
  private float frameRate;

  /**
   * Counts move events while dragging the indicator, so that only every tenth one seeks.
   */
  private long frameCounter = 0L;
  private VideoPlayer player;

  private String launchFrom = null;
  /**
   * exitMode starts at 1 and selects the back behaviour in onBackPressed; mode selects the mask
   * shape and the export crop.
   */
  private int mode, exitMode = 1;
  /**
   * Set once the player reports an info value equal to its min argument; it switches the export to
   * the mask rect without bounds.
   */
  private boolean atBoundary = false;
  private boolean rotated = false;
  private boolean slideTouched = false;

  /**
   * Holds an export requested before the playback range existed; applyTrimRange runs it once and
   * clears it.
   */
  private Runnable pendingAction = null;

  /**
   * Must be called before onViewCreated, because the layout and mask setup read mode and exitMode
   * there.
   */
  public void setLaunchParams(int mode, int launchMode) {
    this.mode = mode;
    this.exitMode = launchMode;
  }
  
  public int getMode() {
    return mode;
  }

  /**
   * An FFmpeg job still running is cancelled first, and the export runs from the cancel callback,
   * with a loading indicator shown meanwhile.
   */
  public void finishTrimming() {                
    videoTrimmer.setVisibility(View.INVISIBLE);
    videoTrimmer.reset();

    if (FFmpegWrapper.getInstance().isProcessing()) {
      LoadingIndicator.show(getContext(), com.talrato.placey.R.string.processing, 60, null);
      FFmpegWrapper.getInstance().cancel(true, this::exportVideo);
    }
    else 
      exportVideo();
  }
  
  @Override
  public int getLayoutResId() {
    return com.talrato.placey.R.layout.bg_dashboard_trim_video;
  }

  /**
   * For modes 4097 and 4098 the mask rect is scaled to a fixed output width. For example, with
   * r.top 100 and r.width() 400, mode 4097 gives 100*320/400 = 80, so the result is Rect(0, 80,
   * 320, 400). Mode 4098 keeps a height of 320 at width 640. The division is integer division, so
   * fractions are dropped.
   */
  private void exportVideo() {
    // the playback range is only known once the trimmer is ready; retry then
    if (playbackHandler == null) {
      pendingAction = () -> runExport();
      return;
    }
    
    LoadingIndicator.dismiss();
    if (4097 == mode) {
      Rect r = atBoundary ? maskView.getMaskRectExcludeBound() : maskView.getMaskRect();
      metadata.result = new Rect(0, r.top * 320 / r.width(), 320, r.top * 320 / r.width() + 320);
    } else if (4098 == mode) {
      Rect r = atBoundary ? maskView.getMaskRectExcludeBound() : maskView.getMaskRect();
      metadata.result = new Rect(0, r.top * 640 / r.width(), 640, r.top * 640 / r.width() + 320);
    }
    exportRect.right = getView().getWidth();
    exportRect.bottom = getView().getHeight();
    Logger.log("[doExport] mPlaybackHandler.mStartPosition -> " + playbackHandler.startPosition
            + ", mPlaybackHandler.mEndPosition -> " + playbackHandler.endPosition);
    // The range comes from the handler, which holds the trimmer's last range after onRangeChanged,
    // and the export rotation comes from the player.
    new VideoExportTask(this, playbackHandler.startPosition, playbackHandler.endPosition, player.getRotation(), metadata).execute(metadata.path);
    // Only mode 4096 keeps the activity open after starting the export; other modes clear the
    // gallery cache and finish the activity.
    if (mode != 4096) {
      GalleryCache.clear();
      getActivity().finish();
    }
  }

  private void runExport() {
    exportVideo();
  }

  /**
   * The constraint pair is the minimum and maximum selectable frame counts, and maxFrames is the
   * total frame count passed with the data source. The initial range is applied only after the
   * trimmer reports its frames are loaded.
   */
  private void setupTrimmer(int start, int end, int maxFrames, int endFrame, int startFrame, long startPosition, long endPosition) {
    videoTrimmer.setVisibility(View.VISIBLE);
    videoTrimmer.setFrameConstraints(start, end);
    videoTrimmer.setDataSource(metadata.path, maxFrames);
    videoTrimmer.setSendFirebaseEvent(!"HeadShot".equals(launchFrom));
    videoTrimmer.setOnDataSourceCompleteListener(() -> {
      applyTrimRange(endFrame, startFrame, startPosition, endPosition);
    });
  }

  /**
   * Scrolls the strip so the end frame sits at the right edge of the window. For example, at 2 px
   * per frame, end frame 300 and window width 500, the offset is 600 - 500 = 100; an end inside
   * the first window leaves the offset at 0.
   */
  private void applyTrimRange(int endFrame, int startFrame, long startPosition, long endPosition) {
    float offsetPx = videoTrimmer.getPixelsPerFrame() * endFrame;
    if (offsetPx >= videoTrimmer.getWindowWidth()) {
      offsetPx -= videoTrimmer.getWindowWidth();
    } else {
      offsetPx = 0f;
    }
    videoTrimmer.setOffset((int) offsetPx);
    videoTrimmer.setStartFrame(startFrame);
    videoTrimmer.setEndFrame(endFrame);
    playbackHandler = new PlaybackHandler(getContext(), player, frameRate);
    playbackHandler.start(startPosition, endPosition);
    
    // Any export requested before this point runs now that playbackHandler exists.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }
  
  /**
   * A rotation stored in the metadata takes priority; otherwise the rotation read from the data
   * source is used, and a null read leaves the player's rotation unchanged.
   */
  private void onPlayerPrepared(IMediaPlayer player) {
    if (metadata.playerRotation != null)
      this.player.setRotation(metadata.playerRotation);
    else {
      Integer rotation = MediaRotationReader.getPlayerRotation(this.player.getDataSource());
      if (rotation != null) {
        this.player.setRotation(rotation);
      }
    }
    // The duration comes from the prepared player passed in. The loading indicator shown in
    // onViewCreated is dismissed here.
    setupTrimRange(player.getDuration());
    LoadingIndicator.dismiss();
    Analytics.logEvent("Import");
  }

  /**
   * Values above min pass the path to handleLandscapeVideo, a value equal to min marks atBoundary,
   * and lower values are ignored.
   */
  private void onPlayerInfo(IMediaPlayer player, int what, int min, int extra, int max) {
    if (what > min) {
      VideoUtils.handleLandscapeVideo(metadata.path);
    } else if (what == min) {
      atBoundary = true;
    }
  }

  /**
   * The FFmpeg cancel callback that calls this may not run on the UI thread, and the trimmer views
   * must be touched there.
   */
  private void postSetupTrimmer(int start, int end, int maxFrames, int endFrame, int startFrame, long startPosition, long endPosition) {
    runOnUiThread(() -> setupTrimmer(start, end, maxFrames, endFrame, startFrame, startPosition, endPosition));
  }
  
  private void onBackClicked(View v) {
    onBackPressed();
  }

  /**
   * Pausing before finishTrimming keeps the player from advancing while the export is being set
   * up.
   */
  private void onNextClicked(View v) {
    Analytics.trackEvent("Studio", "Next", "TrimVideo");
    if (launchFrom != null) {
      switch (launchFrom) {
        case "home":
          Analytics.trackEvent("Studio", "Next", "Trim");
          Analytics.logEvent("Studio_AlbumTrim");
          break;
        case "geoinfo":
          Analytics.trackEvent("Geoinfo", "Next", "Trim");
          break;
      }
    }
    player.pause();
    finishTrimming();
  }

  /**
   * The analytics event is logged once per dashboard and never for HeadShot launches. The rotation
   * steps by 90 and wraps, for example from 270 to (270 + 90) % 360 = 0.
   */
  private void onRotateClicked(View v) {
    if (!rotated && !"HeadShot".equals(launchFrom)) {
      Analytics.logEvent("Studio_Trim_Rotate");
      rotated = true;
    }
    int rotation = (player.getRotation() + 90) % 360;
    player.setRotation(rotation);
  }

  /**
   * Returns early if the fragment has already left its context. For example, with 30 fps and a
   * 20000 ms video at ratio 1, maxFrames = min(600, 1800) = 600. Capture types 4097 and 4098
   * replace that with the frame count of the activity's maximum duration.
   */
  private void setupTrimRange(long duration) {
    if (getContext() == null) return;

    float ratio = (frameRate / getResources().getInteger(com.talrato.placey.R.integer.frames_per_second));
    int maxFrame = VideoUtils.positionToFrame(frameRate, duration);
    int minFrames = VideoUtils.positionToFrame(frameRate, ((CaptureActivity) getActivity()).getVideoMinDuration());
    // at most 1800 frames, scaled by the frame-rate ratio
    int maxFrames = Math.min((int) (duration * frameRate / 1_000f), (int) (1_800f * ratio));
    if (((CaptureActivity) getActivity()).getCaptureType() == 4097 || ((CaptureActivity) getActivity()).getCaptureType() == 4098) {
      maxFrames = VideoUtils.positionToFrame(frameRate, ((CaptureActivity) getActivity()).getVideoMaxDuration());
    }
      // The default end is a resource value for mode 4096 and 10000 ms otherwise.
      int defaultEndPosition = mode == 4096 ? getResources().getInteger(com.talrato.placey.R.integer.video_default_duration) : (int)(10 * 1_000f);

    long rangeEndPosition = VideoUtils.framesToDuration(frameRate, metadata.range.end);
    // Start and end frames given in the arguments override the metadata range; -1 means none was
    // given.
    int defaultStartFrame = getArguments().getInt("defaultStartFrame", -1);
    long startPosition = defaultStartFrame == -1 ? VideoUtils.framesToDuration(frameRate, metadata.range.start) : VideoUtils.framesToDuration(frameRate, defaultStartFrame);
    int startFrame = defaultStartFrame == -1 ? metadata.range.start : defaultStartFrame;
    int defaultEndFrame = getArguments().getInt("defaultEndFrame", -1);
    // Without an end argument, a positive metadata end is capped at the default end. Otherwise the
    // whole video is used if it fits within the default end, and the default end if it does not.
    // For example, a 25000 ms video with no range and a 10000 ms default ends at 10000 ms.
    long endPosition = defaultEndFrame == -1 ? (rangeEndPosition > 0 
        ? Math.min(rangeEndPosition, defaultEndPosition)
        : duration <= defaultEndPosition ? duration : defaultEndPosition) : VideoUtils.framesToDuration(frameRate, defaultEndFrame); 
    int endFrame = defaultEndFrame == -1 ? VideoUtils.positionToFrame(frameRate, endPosition) : defaultEndFrame;
    int defaultMaxFrames = maxFrames;

    Logger.info(TAG, "onVideoReady { " +
        "frameRate: " + frameRate + 
        ", ratioOfFrameRate: " + ratio +
        ", duration: " + duration +
        ", defaultMinFrames: " + minFrames +
        ", defaultMaxFrames: " + defaultMaxFrames +
        ", defaultEndFrame: " + defaultEndFrame +
        ", maxFrames: " + maxFrame + 
        ", metadata.start: " + metadata.range.start +  
        ", metadata.end: " + metadata.range.end +  
        ", endFrame: " + endFrame + 
        ", defaultEndPosition: " + defaultEndPosition +
        ", rangeEndPosition: " + rangeEndPosition +
        ", endPosition: " + endPosition +
        " }");

    // The trimmer is only set up after any FFmpeg job has been cancelled.
    FFmpegWrapper.getInstance().cancel(true, () -> postSetupTrimmer(minFrames, defaultMaxFrames, maxFrame, endFrame, startFrame, startPosition, endPosition));
  }

  /**
   * A seek updates the range, clamping the end to start plus the activity's maximum duration. For
   * example, frames 0 to 900 at 30 fps with a 15000 ms maximum give an end of min(30000, 15000) =
   * 15000 ms. Without a seek, playback just resumes.
   */
  @Override
  public void onRangeChanged(int startFrame, int endFrame, boolean seekTo) {            
    if (seekTo) {
      int maxDuration = ((CaptureActivity) getActivity()).getVideoMaxDuration();
      long startPosition  = VideoUtils.framesToDuration(frameRate, startFrame);
      long endPosition = Math.min(VideoUtils.framesToDuration(frameRate, endFrame), maxDuration + startPosition);
      Logger.info(TAG, "onRangeChanged { " +
          "start: " + startFrame + " -> " + startPosition +
          ", end: " + endFrame + " -> " + endPosition +
          " }");
      player.pause();
      // Assumes the handler exists, which holds only after applyTrimRange has run.
      playbackHandler.setRange(startPosition, endPosition);

    } else player.start();
  }

  @Override
  public void onIndicatorMoved(int what, boolean dragging) {
    if (!dragging) {
      if (videoTrimmer.getEndPosition() - videoTrimmer.getStartPosition() > 0) {
        // On release, the seek passes true and playback restarts with a fresh move counter; an
        // empty range skips the seek but still restarts playback.
        player.seekTo(player.getDuration() * (what - videoTrimmer.getLeftBoundary()) / (videoTrimmer.getRightBoundary() - videoTrimmer.getLeftBoundary()), true);
      }
      player.start();
      frameCounter = 0L;
    } else {                        
      // While dragging, playback is paused and the seek passes false.
      if (player.isPlaying()) player.pause();

      if (videoTrimmer.getEndPosition() - videoTrimmer.getStartPosition() > 0) {
        // seek only on every 10th move event
        if (frameCounter % 10L == 0L) {
          frameCounter = 0L;
          player.seekTo(player.getDuration() * (what - videoTrimmer.getLeftBoundary()) / (videoTrimmer.getRightBoundary() - videoTrimmer.getLeftBoundary()), false);
        }
        ++frameCounter;
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    String tag = TAG;
    Logger.debug(tag, "onBackPressed: " + getActivity().getIntent().getData());
    if (getActivity().getIntent().getData() == null) {
      if (exitMode == 1) {
        ((CaptureActivity) getActivity()).goBack();
      } else if (exitMode == 2) {
        Analytics.trackEvent("Studio", "Back", "TrimVideo");
        Logger.debug(tag, "onBackPressed: " + launchFrom);
        if ("home".equals(launchFrom)) {
          Analytics.logEvent("Studio_Trim_BacktoGallery");
        }
        ((CaptureActivity) getActivity()).backToGallery();
      } else if (exitMode == 4) {
        Analytics.logEvent("Studio_Trim_BacktoPublish");
        getActivity().finish();
      } else {
        getActivity().finish();
      }
    } else {
      getActivity().finish();
    }
    return true;
  }

  /**
   * Receives the frame numbers broadcast by PlaybackHandler and moves the trimmer indicator to
   * them; a missing extra gives frame 0.
   */
  private final BroadcastReceiver frameReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("event_video_frame".equals(intent.getAction())) {
        videoTrimmer.setIndicator(intent.getIntExtra("data", 0));
      }
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The receiver is registered here and unregistered in onDetach, so it only listens while the
    // fragment is attached.
    LocalBroadcast.register(getContext(), frameReceiver, "event_video_frame");
    LocalBroadcast.declareAction("event_video_frame");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Analytics.logEvent("Studio_Trim_Main");
    // The arguments must carry the parcelled metadata under "data", and the frame rate is read
    // from its file before any frame math runs.
    metadata = Parcels.unwrap(getArguments().getParcelable("data"));
    frameRate = VideoUtils.getFrameRate(metadata.path);
    Logger.info(TAG, "metadata: " + metadata + ", frameRate: " + frameRate);

    // The player comes from the pool and is released in onDestroy.
    player = PlayerPool.getInstance().obtainPlayer();
    player.setOnPreparedListener(this::onPlayerPrepared);
    player.setOnVideoInfoListener(this::onPlayerInfo);
  }

  /**
   * Polls the player's position once per frame interval on the handler's thread and broadcasts the
   * frame number whenever it changes. The polling loop reschedules itself only while playing and
   * not paused.
   */
  protected static class PlaybackHandler extends Handler {
    private final Context context;
    private final VideoPlayer player;

    private final float frameRate;

    // delay between two position polls, one frame long
    private final long frameIntervalMs;
    long startPosition, endPosition;
    int lastFrame;
    boolean playing, paused;

    PlaybackHandler(Context context, VideoPlayer player, float frameRate) {
      this.context = context;
      this.player = player;

      this.frameRate = frameRate;
      // For example, 30 fps gives (long) 33.33 = 33 ms.
      this.frameIntervalMs = (long) (1_000f / frameRate);
    }    

    public void pause() {
      paused = true;
      player.pause();
    }

    /**
     * A paused loop has stopped rescheduling itself, so one message is sent to restart polling.
     */
    public void resume() {
      if (paused) sendEmptyMessage(0);
      paused = false;
      player.start();
    }

    public void setRange(long start, long end) {
      Logger.info(TAG, "setRange: " + start + " -> " + end);
      startPosition = start;
      endPosition = end;
      // Resetting lastFrame makes the next poll broadcast its frame even if it matches the
      // previous one.
      lastFrame = 0;
      player.setPlayRange(start, end);
      player.seekTo(start, true);
    }

    /**
     * Only the first call starts playback and polling; while playing, later calls just update the
     * stored range.
     */
    public void start(long start, long end) {
      Logger.info(TAG, "start: " + start + " -> " + end);
      startPosition = start;
      endPosition = end;

      if (!playing) {
        playing = true;
        paused = false;
        player.setPlayRange(start, end);
        player.seekTo(start, true);
        player.start();
        sendEmptyMessage(0);
      }
    }

    /**
     * Clearing both flags stops the loop at its next message.
     */
    public void stop() {
      Logger.info(TAG, "stop");
      paused = playing = false;
      player.stop();
      player.reset();
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      long position = player.getCurrentPosition();

      int frame = VideoUtils.positionToFrame(frameRate, position);
      if (frame != lastFrame) {
        lastFrame = frame;
        LocalBroadcast.send(context, new Intent("event_video_frame").putExtra("data", frame));
      }

      if (playing && !paused)
        sendEmptyMessageDelayed(0, frameIntervalMs);                    
    }
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // The handler is null if the trimmer never finished loading.
    if (playbackHandler != null)
      playbackHandler.stop();

    player.release();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    LocalBroadcast.unregister(getContext(), frameReceiver);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (player.isPlaying()) player.pause();
       
  }

  @Override
  public void onResume() {
    super.onResume();
    // Playback is only restarted when the player is prepared and set to auto-play.
    if (player.isPrepared() && player.getAutoPlay()) {
      if (!player.isPlaying()) player.start();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Analytics.logScreen("StudioTrimView");
    // onStart and onStop pause and resume the polling loop together with the player.
    if (playbackHandler != null) playbackHandler.resume();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    if (playbackHandler != null) playbackHandler.pause();
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    ButterKnife.bind(this, v);

    DisplayUtils.setupActionBar(actionBar, true);    
    if (getActivity().getIntent().hasExtra("video_trimming_title"))
      actionBar.setTitle(getActivity().getIntent().getStringExtra("video_trimming_title"));

    maskView.setMoveable(false); // no drag
    maskView.setScaleable(false); // no scale
    // Limits the mask to the area between 74 dp from the top and 92 dp above the screen bottom.
    maskView.setBoundary(DisplayUtils.dpToPx(74), DisplayUtils.getScreenHeight() - DisplayUtils.dpToPx(92));

    // Mode 4096 hides the mask and shows the slide area; modes 4097 and 4098 show a movable mask
    // of that shape and hide the slide area.
    if (mode == 4096) {
      maskView.setVisibility(View.INVISIBLE);
      slideLayout.setVisibility(View.VISIBLE);
      slideHint.setVisibility(View.VISIBLE);
    }
    else if (mode == 4097) {
      maskView.setMoveable(true);
      maskView.setVisibility(View.VISIBLE);
      maskView.setShape(4097);
      slideLayout.setVisibility(View.INVISIBLE);
      slideHint.setVisibility(View.INVISIBLE);
    }
    else if (mode == 4098) {
      maskView.setMoveable(true);
      maskView.setVisibility(View.VISIBLE);
      maskView.setShape(4098);
      slideLayout.setVisibility(View.INVISIBLE);
      slideHint.setVisibility(View.INVISIBLE);
    }

    // Exit mode 4 turns the back button into a close icon and relabels Next as Done.
    if (exitMode == 4) {
      actionBar.setImageButton(0, true, com.talrato.placey.R.drawable.icon_general_close, ContextCompat.getColor(getContext(), com.talrato.placey.R.color.label_dark_l1));
      nextButton.setText(com.talrato.placey.R.string.done);
    }

    // register callbacks
    actionBar.setButtonClickListener(0, this::onBackClicked);
    // launchFrom is read here and only used by later handlers.
    launchFrom = getActivity().getIntent().getStringExtra("launch_from");
    nextButton.setOnClickListener(this::onNextClicked);
    videoTrimmer.setOnRangeChangeListener(this);

    LoadingIndicator.show(getContext(), com.talrato.placey.R.string.preparing, 10);

    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The player draws to a new Surface on this texture, and is detached from it when the
        // texture is destroyed.
        player.setSurface(new Surface(surfaceTexture));
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        player.setSurface(null);
        return false;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

      }
    });
    // Preparation is asynchronous, and onPlayerPrepared continues the setup. A failure dismisses
    // the loading indicator and shows a toast.
    try {
			player.setDataSource(metadata.path);
      player.setLooping(true);
			player.prepareAsync();			
		} catch (Exception e) {
			e.printStackTrace();
			LoadingIndicator.dismiss();
			ToastUtils.show(getContext());
		}  
    
    viewRotate.setOnClickListener(this::onRotateClicked);
    // The slide area forwards touches to the trimmer's handles. The left or right half of the
    // screen on ACTION_DOWN picks the handle, and that choice holds for the following move and up
    // events. Other actions are consumed without being dispatched.
    slideLayout.setOnTouchListener(new View.OnTouchListener() {
      boolean leftSide = true;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!slideTouched) {
          Analytics.logEvent("Studio_Trim_Video");
          slideTouched = true;
        }
        // The flag is set only around each dispatch, so the trimmer can tell forwarded events from
        // its own.
        videoTrimmer.setEventFromSlideLayout(true);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          leftSide = event.getRawX() <= (DisplayUtils.getScreenWidth() / 2);
          videoTrimmer.dispatchHandleTouch(leftSide, event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          videoTrimmer.dispatchHandleTouch(leftSide, event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          videoTrimmer.dispatchHandleTouch(leftSide, event);
        }
        videoTrimmer.setEventFromSlideLayout(false);
        return true;
      }
    });
  }
}
