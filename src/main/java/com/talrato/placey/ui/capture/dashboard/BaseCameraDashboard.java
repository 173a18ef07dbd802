/*
 * Runs the camera screen of the capture flow: it shows the preview, handles tap-to-focus, drag and
 * pinch zoom and exposure, runs the flash, flip and self-timer controls, and drives video
 * recording from start to save. onViewCreated builds a CameraController when camera permission is
 * already granted and opens it once the texture view is laid out, then fits the preview with a
 * scale matrix. Taps on the record button go through onAction to a countdown, startRecording or
 * stopRecording. Recording progress and countdown seconds travel as local broadcasts that
 * eventReceiver turns into button progress and countdown text. A finished clip is copied by
 * SaveVideoTask and handed to onRecordFinished, a failed stop falls back to takePictureFallback,
 * and subclasses supply progress colors, clearTransientUi and the recording hooks.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.rastermill.FrameSequenceImageView;
import android.support.rastermill.FrameSequenceDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.app.function.Callback;
import com.talrato.app.function.Consumer;
import com.talrato.app.util.BackgroundTask;
import com.talrato.app.util.Compatibility;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.base.LocalBroadcast;
import com.talrato.placey.base.PermissionRequest2;
import com.talrato.placey.service.location.LocationService;
import com.talrato.placey.ui.capture.CameraController;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.CaptureDashboard;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.capture.camera.CameraRegistry;
import com.talrato.placey.ui.capture.widget.CameraRecordButton;
import com.talrato.placey.ui.capture.widget.CameraTextureView;
import com.talrato.placey.ui.common.LoginDialogs;
import com.talrato.placey.util.Analytics;
import com.talrato.placey.util.DisplayUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.util.VideoUtils;
import com.talrato.placey.widget.DialogBuilder;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.VerticalBrightnessBar;
import com.talrato.placey.widget.color.MaskView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract dashboard fragment. It listens to its own record button for taps and for
 * recording-state changes, and leaves the progress colors, clearTransientUi and the finish and
 * cancel policies to subclasses.
 */
public abstract class BaseCameraDashboard extends CaptureDashboard implements CameraRecordButton.OnActionListener, CameraRecordButton.OnRecordStateListener {

	protected static final String TAG = BaseCameraDashboard.class.getSimpleName();

	// progress colors
	protected abstract @ColorInt int getStartProgressColor();
	/**
	 * The record ticker switches to this color once recordedDuration passes minVideoDuration.
	 * Until then the button shows getStartProgressColor.
	 */
	protected abstract @ColorInt int getFinishProgressColor();

	@BindView(R.id.dashboard)
	RelativeLayout dashboardLayout;
	@BindView(R.id.button_flip)
	ImageButton flipButton;
	@BindView(R.id.button_flash)
	ImageButton flashButton;
	@BindView(R.id.button_reciprocal)
	ImageButton reciprocalButton;
	/**
	 * Not bound from the layout. showFloatMessage creates it lazily, and removeFloatMessage sets
	 * it back to null so the next call builds a new one.
	 */
	TextView floatMessageView;

	@BindView(R.id.textview_countdown)
	TextView countDownTextView;
	@BindView(R.id.popin_users_layout)
	RelativeLayout nearbyUsersLayout;
	@BindView(R.id.popin_users_scroll_layout)
	HorizontalScrollView nearbyUsersScrollLayout;

	@BindView(com.talrato.placey.R.id.action_bar)
	View actionBar;
	@BindView(R.id.button_back)
	ImageButton backButton;
	@BindView(R.id.mask_view)
	MaskView maskView;
	@BindView(R.id.record)
	View recordView;
	@BindView(R.id.button_record)
	CameraRecordButton recordButton;
	@BindView(R.id.texture_view)
	CameraTextureView textureView;

	/**
	 * Stays null when camera permission was missing at view creation or cameraEnabled was false.
	 * Most camera paths return early on null.
	 */
	private CameraController cameraController;
	/**
	 * Self-timer countdown. It is non-null only from startCountdown until cancelCountdown.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Created in StartRecordTask.onPostExecute only after the recording start is confirmed. It is
	 * cancelled by stopRecording and cancelRecord.
	 */
	private CountDownTimer recordTicker;

	/**
	 * Read only by initCamera. Setting it to false before onViewCreated keeps cameraController
	 * null, so the camera paths that check for null do nothing.
	 */
	public boolean cameraEnabled = true;
	/**
	 * Raw degrees from the OrientationEventListener, which reports -1 (ORIENTATION_UNKNOWN) when
	 * the device lies flat. computeCameraRotation turns it into a quadrant when recording starts.
	 */
	private int deviceOrientation = 90;
	private OrientationEventListener orientationListener;

	/**
	 * Only postToMain and postToMainDelayed use this handler. onDestroyView clears it, which drops
	 * pending delayed record-cancel steps.
	 */
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	private FrameSequenceImageView focusMarkView;
	private @Nullable VerticalBrightnessBar brightnessBar;
	/**
	 * recording becomes true in startRecording before the background start runs, and stopRecording
	 * or cancelRecord clear it. pendingResume marks that onStop released the camera, so onStart
	 * must reopen it.
	 */
	private boolean recording, countingDown, cameraPermissionGranted, pendingResume;
	public boolean audioPermissionGranted;
	/**
	 * recordStartTime of 0 means the start is not yet confirmed, and cancelRecord relies on this.
	 * recordedDuration is summed from ticker intervals in ms. minVideoDuration is in ms.
	 */
	private long recordStartTime, recordedDuration, minVideoDuration;
	/**
	 * recordOrientation is captured in startRecording and read by StartRecordTask. reciprocalDelay
	 * is the timer delay in effect, and savedReciprocalDelay is the value cancelCountdown
	 * restores.
	 */
	private int configOrientation, 
			recordOrientation = 90, 
			reciprocalDelay, 
			savedReciprocalDelay;

	/**
	 * Hook for subclasses. When it returns true, stopRecording discards a clip that is long enough
	 * and shows the login dialog instead of saving.
	 */
	protected boolean shouldCancelRecording() { 
		return false; 
	}
	
	@Override
	public void onRecordingStateChanged(CameraRecordButton button, boolean recording) {
		Logger.debug(TAG, "onButtonStateChanged: " + recording);
		if (recording) {
			button.setIndicatorResource(R.drawable.record_indicator);
			button.setBackgroundColor(Color.parseColor("#4cffffff"));
		} else {
			button.setIndicatorResource(R.drawable.record_icon_normal_poi);
			if (getContext() != null)
				button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.highlight));
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Prefers the "place_position" extra from the launching intent and otherwise uses
	 * LocationService's current position. It needs an attached activity because of getActivity().
	 */
	private void attachLocation(MediaMetadata metadata) {
		Intent intent = getActivity().getIntent();
		metadata.location = (intent.hasExtra("place_position")) ?
				(LatLng) intent.getParcelableExtra("place_position") :
				LocationService.getService(getContext()).getCurrentLatLng();
	}

	/**
	 * Called right after StartRecordTask is queued, before the controller has confirmed the start,
	 * so the button shows the recording state early.
	 */
	protected void onRecordStarted() {
		Logger.debug(TAG, "onRecordStart ...");
		runOnUiThread(this::showRecordingState);
	}

	private void showRecordingState() {
		recordButton.setRecording(true);
	}

	/**
	 * Default only logs. SaveVideoTask calls it with the Uri of the controller's original output
	 * file, while metadata.path points to the temp copy.
	 */
	protected void onRecordFinished(Uri source, MediaMetadata metadata) {
		Logger.debug(TAG, "onRecordFinished ... source: " + source + ", metadata: " + metadata);
	}

	/**
	 * Shows the too-short toast, then cancelRecord stops the controller and resets the button.
	 */
	protected void onRecordTooShort() {
		ToastUtils.show(getContext(), R.string.film_too_short);
		cancelRecord(null);
	}

	/**
	 * Called first by every user interaction here: record tap, flash, flip, timer, touch down and
	 * back.
	 */
	protected abstract void clearTransientUi();

	public void postToMain(Runnable runnable) {
		mainHandler.post(runnable);
	}
	public void postToMainDelayed(Runnable runnable, long delay) {
		mainHandler.postDelayed(runnable, delay);
	}
	
	/**
	 * Center-crops the preview by scaling one axis. Callers pass the preview height as camH and
	 * the width as camW. Example: a 1080x2160 view gives vAspect 0.5, and a 1280x720 preview gives
	 * cAspect 0.5625. Since vAspect < cAspect, sx = 1.125, and the x shift is (1080-1215)/2 =
	 * -67.5, so 67.5 px are cropped from each side.
	 */
	protected Matrix computeFitMatrix(int texW, int texH, int camH, int camW) {
		float vAspect = (float)texW / texH, cAspect = (float)camH / camW, sx = 1.f, sy = 1.f;
		if (vAspect < cAspect)
			sx = cAspect / vAspect;
		else
			sy = vAspect / cAspect;
		
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy);
		matrix.postTranslate((texW - sx * texW) / 2, (texH - sy * texH) / 2);
		return matrix;
	}
	
	/**
	 * Starts controller recording in its background step and then starts the progress ticker.
	 * Colors, fps, max duration and orientation are read in the constructor, so the values in
	 * effect at the tap are used.
	 */
	static class StartRecordTask extends BackgroundTask<Void, Void, Boolean, BaseCameraDashboard> {

		final int startColor, finishColor, framesPerSecond, maxDuration, orientation;

		/**
		 * lastReportedProgress keeps the broadcast progress rising only. currentProgressColor
		 * records whether the switch to finishColor has happened.
		 */
		int lastReportedProgress, currentProgressColor;
		
		StartRecordTask(BaseCameraDashboard target, @ColorInt int startColor, @ColorInt int finishColor) { 
			super(target); 

			this.startColor = startColor;
			this.finishColor = finishColor;
			this.framesPerSecond = target.getResources().getInteger(R.integer.frames_per_second);
			// The "video_max_duration" intent extra overrides the resource default. It is both the
			// recording limit passed to the controller and the ticker length.
			this.maxDuration = target.getActivity().getIntent().getIntExtra("video_max_duration", target.getResources().getInteger(R.integer.video_max_duration)); 
			this.orientation = target.recordOrientation;
			Logger.info(TAG, "start record: " + target.audioPermissionGranted + ", duration: " + maxDuration + ", orientation: " + orientation);
		}

		@Override
		protected void onPreExecute(final BaseCameraDashboard target) { 
			// Every start begins with the start color, so the color switch in onTick can fire once
			// per recording.
			target.recordButton.setProgressColor(currentProgressColor = startColor);
		}

		@Override
		protected Boolean doInBackground(final BaseCameraDashboard target, Void... params) {
			Logger.info(TAG, "start record: " + target.recording);
			// cancelRecord can clear recording between startRecording and this step. The abort
			// broadcast wakes the receiver cancelRecord registers while recordStartTime is still
			// 0.
			if (!target.recording) {  // early abort
				target.postToMain(() -> LocalBroadcast.send(target.getContext(), new Intent("event_video_record_abort")));
				return false;
			}
			
			// stopRecording is passed as the callback the controller is given for this recording.
			if (!target.cameraController.startRecording(target.audioPermissionGranted, maxDuration, orientation, target::stopRecording)) {
				// cancelRecord runs first and registers its waiting receiver, because
				// recordStartTime is still 0. The abort broadcast posted afterwards then triggers
				// that receiver.
				target.cancelRecord(null);
				target.postToMain(() -> LocalBroadcast.send(target.getContext(), new Intent("event_video_record_abort")));
				return false;
			} else {
				// A nonzero recordStartTime lets cancelRecord compute its delay. The start
				// broadcast also releases any cancelRecord that is waiting for confirmation.
				target.recordStartTime = System.currentTimeMillis();
				// broadcast event
				LocalBroadcast.send(target.getContext(), new Intent("event_video_record_start"));
				Logger.info(TAG, "* record started at " + target.recordStartTime);
				return true;
			}
		}

		@Override
		protected void onPostExecute(final BaseCameraDashboard target, Boolean success) { 
			Logger.info(TAG, "start record (onPostExecute) " + success + ", " + target.recording);
			// recording is checked again because a cancel may have landed while the start was
			// running.
			if (success && target.recording) {
				target.recordedDuration = 0;
				// The tick interval is 1000/fps ms. For example, 30 fps gives (long)33.33 = 33 ms.
				target.recordTicker = new CountDownTimer(maxDuration, (long)(1000f / framesPerSecond)) {

					// Set when the ticker object is created, so the first tick measures from just
					// before start().
					long lastTickTime = System.currentTimeMillis();

					private boolean reachedMinimum() {
						// A strict comparison. stopRecording treats values below the minimum as
						// too short.
						return target.recordedDuration > target.minVideoDuration;
					}
					@Override
					public void onFinish() {
						// 400 is the top of the progress scale used in onTick.
						broadcastProgress(400);
					}
					@Override
					public void onTick(long remain) {
						long now = System.currentTimeMillis();
						// Adds real elapsed time rather than the nominal interval, so late ticks
						// still count fully. This runs before the isAdded check, so the duration
						// keeps growing while detached.
						target.recordedDuration += (now - lastTickTime);

						lastTickTime = now;
						if (!target.isAdded()) return;

						// Once the minimum is passed, the color switches once, because
						// currentProgressColor then no longer equals startColor, and the button is
						// made clickable.
						if (reachedMinimum() && currentProgressColor == startColor) {
							target.recordButton.setProgressColor(currentProgressColor = finishColor);
							target.recordButton.setClickable(true);
						}

						// Scales the elapsed time to 0..400. For example, 7500 ms of a 15000 ms
						// maximum gives 200. Only increases are broadcast to eventReceiver.
						int newProgress = (int)(400f * target.recordedDuration / maxDuration);
						if (newProgress > lastReportedProgress) {
							lastReportedProgress = newProgress;
							broadcastProgress(newProgress);
						}
					}
					private void broadcastProgress(int progress) {
						Intent intent = new Intent("event_video_recording").putExtra("data", progress);
						LocalBroadcast.send(target.getContext(), intent);
					}
				};
				target.recordTicker.start();
				// Controls stay hidden while recording. stopRecording, cancelRecordInternal and
				// cancelCountdown show them again.
				target.setControlsVisible(false);

				Camera.Parameters params = target.cameraController.getParameters();
				// ON and AUTO flash modes are switched to TORCH so the light stays on through the
				// video.
				if (params != null && (Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode()) || Camera.Parameters.FLASH_MODE_AUTO.equals(params.getFlashMode()))) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					target.cameraController.setParameters(params);
				}
			}
		}
	}

	/**
	 * Copies the finished clip to a new temp .mp4 and builds "camera" metadata whose range ends at
	 * the clip duration. It returns false after an error toast when the copy throws IOException.
	 */
	static class SaveVideoTask extends BackgroundTask<File, Void, Boolean, BaseCameraDashboard> {

		SaveVideoTask(BaseCameraDashboard target) { 
			super(target); 
		}

		@Override 
		protected void onPreExecute(BaseCameraDashboard target) {}

		@Override 
		protected Boolean doInBackground(BaseCameraDashboard target, File... params) { 
			File input = params[0]; 
			try {
				File dest = FileSystem.createTempFile("mp4");
				com.google.common.io.Files.copy(input, dest);
				Logger.debug(TAG, " - copy video from " + input + " to " + dest);

				MediaMetadata data = new MediaMetadata("camera", dest.getPath());
				data.range.end = VideoUtils.getDuration(data.path);

				// If the fragment is gone by now, the copy is still made but no location is
				// attached and onRecordFinished is not called.
				if (target.isAdded()) {
					target.attachLocation(data);
					target.onRecordFinished(Uri.fromFile(input), data);
				}
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.show(target.getContext());
				return false;
			}
			return true; 
		}
	}

	@Override
	public void onAction() {
		Logger.warn(TAG, "onRecordClick { recording: " + recording + ", counting_down: " + countingDown + ", counting_down_duration: " + reciprocalDelay + " }");
		
		clearTransientUi();
		if (recording) {
			stopRecording();
		} else if (countingDown) {
			cancelCountdown();
		} else if (reciprocalDelay > 0) {
			startCountdown();
		} else {
			startRecording();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// register local broadcast
		LocalBroadcast.register(context, eventReceiver, 
				"event_video_recording", "event_countdown_timer_start", "event_countdown_timer_stop");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// refresh camera rotation when orientation changes
		if (configOrientation != newConfig.orientation) {
			configOrientation = newConfig.orientation;

			if (cameraController != null) cameraController.updateDisplayOrientation();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		orientationListener = new OrientationEventListener(requireContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				deviceOrientation = orientation;
			}
		};
		orientationListener.enable();
		minVideoDuration = (long)((getResources().getInteger(R.integer.min_video_duration_sec) + 0.1f) * 1000);
	}

	@Override
	public void onDestroy() {
		if (orientationListener != null) orientationListener.disable();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mainHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcast.unregister(getContext(), eventReceiver);
	}

	@Override 
	public void onStart() {
		super.onStart();

		Analytics.trackScreen("StudioCameraView");

		if (cameraPermissionGranted) {
			if (cameraController != null && pendingResume) {
				textureView.post(this::openCamera);
				pendingResume = false;
			}
		}
	}

	/**
	 * Tears down in order: cancel the countdown, which restores reciprocalDelay, refresh the timer
	 * button from that value, cancel any recording, then release the camera and mark it for
	 * reopening in onStart.
	 */
	@Override public void onStop() {
		super.onStop();
		if (countingDown)
			cancelCountdown();
		reciprocalButton.setSelected(reciprocalDelay > 0);
		reciprocalButton.setImageResource(reciprocalDelay > 0 ? R.drawable.reciprocal_5s_icon : R.drawable.reciprocal_off_icon);
		if (recording) {
			cancelRecord(null);
		}
		if (cameraController != null) {
			cameraController.release();
			pendingResume = true;
		}
	}
	
	@Override 
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		DisplayUtils.fitStatusBar(actionBar, true);
		maskView.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(this::onBackButtonClick);
		reciprocalButton.setOnClickListener(this::onReciprocalClick);
		flashButton.setOnClickListener(this::toggleFlash);
		flipButton.setOnClickListener(this::onFlipClick);
		flipButton.setVisibility(Compatibility.isSingleCamera() ? View.GONE : View.VISIBLE);
		recordButton.setProgressResource(R.drawable.camera_record_progressbar);
		recordButton.setOnActionListener(this);
		recordButton.setOnRecordStateListener(this);

		if (PermissionRequest2.isGranted(getContext(), Manifest.permission.CAMERA)) {
			cameraPermissionGranted = true;
			initCamera();
		}
		if (PermissionRequest2.isGranted(getContext(), Manifest.permission.RECORD_AUDIO)) {
			audioPermissionGranted = true;
		}

		// The overlay views are created after binding because they are added to dashboardLayout.
		ensureFocusMark();
		ensureBrightnessBar();
		setupTouchListener();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setupTouchListener() {

		textureView.setOnTouchListener(new View.OnTouchListener() {
			private static final int MODE_DRAG = 1;
			private static final int MODE_ZOOM = 2;
			private static final int MODE_INIT = 0;

			private PointF downPoint = new PointF();
			private PointF midPoint = new PointF();
			private PointF lastPoint = new PointF();
			// pinchDistance is the finger spacing at the last pinch event, pinchScale is the
			// latest ratio, and baseScale accumulates those ratios.
			private float pinchDistance = 1f, pinchScale = 1f, baseScale = 1f;
			private boolean moved = false;

			// Stamps the show time and schedules a hide after 2000 ms. Each call re-stamps, so
			// hides scheduled earlier find less than 1900 ms elapsed and do nothing. Bar progress
			// p is applied as exposure 1 - p.
			private void showBrightnessBar() {
				brightnessBar.setVisibility(View.VISIBLE);
				brightnessBar.setTag(System.currentTimeMillis());
				brightnessBar.postDelayed(this::hideBrightnessBar, 2000);
				brightnessBar.setOnProgressChangedListener(new VerticalBrightnessBar.BrightnessListener() {
					@Override
					public void onProgressChanged(float progress) {
						showBrightnessBar();
						showFocusMark();
						adjustExposure(1 - progress);
					}

					@Override
					public void onProgressFinished(float progress) {
						showBrightnessBar();
						showFocusMark();
					}
				});
			}

			private void hideBrightnessBar() {
				// The 1900 ms threshold leaves slack for posting delay. Example: shown at 0 ms and
				// again at 1500 ms, the hide at 2000 ms sees 500 ms elapsed and skips, and the
				// hide at 3500 ms sees 2000 ms and fades the bar out.
				long duration = System.currentTimeMillis() - (Long)brightnessBar.getTag();
				if (duration >= 1900 && isAdded()) {
					brightnessBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
					brightnessBar.setVisibility(View.INVISIBLE);
				}
			}

			// Uses the same timestamp-and-delayed-hide scheme as the brightness bar.
			private void showFocusMark() {
				focusMarkView.setVisibility(View.VISIBLE);
				focusMarkView.setTag(System.currentTimeMillis());
				focusMarkView.postDelayed(this::hideFocusMark, 2000);
			}

			private void hideFocusMark() {
				long duration = System.currentTimeMillis() - (Long)focusMarkView.getTag();
				if (duration >= 1900 && isAdded()) {
					focusMarkView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
					focusMarkView.setVisibility(View.INVISIBLE);
				}
			}

			// Turns a center coordinate in the -1000..1000 area space into an edge. With margin
			// 300: x=0 gives -150; x=900 exceeds the limit (900+150>1000) and gives 700; x=-900
			// gives 150-1000 = -850.
			private int clamp(int x, int margin) {
				if (Math.abs(x) + margin/2 > 1000) {
					x = x > 0 ? (1000 - margin) : (margin/2 - 1000);
				} else {
					x -= margin/2;
				}
				return x;
			}

			// Maps view coordinates across dashboardLayout into the -1000..1000 Camera.Area space.
			// Despite their names, right and bottom hold the mapped center. Example: x=540 in a
			// 1080-wide layout gives 0.
			private Rect buildFocusRect(float x, float y) {
				int right = Float.valueOf(x / dashboardLayout.getWidth() * 2000 - 1000).intValue();
				int bottom = Float.valueOf(y / dashboardLayout.getHeight() * 2000 - 1000).intValue();

				int focusSize = 300;
				int left = clamp(right, focusSize);
				int top = clamp(bottom, focusSize);

				return new Rect(left, top, left + focusSize, top + focusSize);
			}

			// Offsets the 72dp mark by 36dp so its center sits on the touch. The animation is set
			// up for a single loop and restarted, so it plays again on each tap.
			private void showFocusAt(float x, float y) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusMarkView.getLayoutParams();
				layoutParams.setMarginStart((int)x - DisplayUtils.dpToPx(36));
				layoutParams.topMargin = (int)y - DisplayUtils.dpToPx(36);
				focusMarkView.setLayoutParams(layoutParams);
				showFocusMark();
				showBrightnessBar();
				focusMarkView.setAnimationResource(R.raw.focus_mark);
				FrameSequenceDrawable drawable = (FrameSequenceDrawable) focusMarkView.getDrawable();
				drawable.setLoopBehavior(FrameSequenceDrawable.LOOP_FINITE);
				drawable.setLoopCount(1);
				drawable.resetLastSwap(true);
				drawable.stop();
				drawable.start();
			}

			// Resets exposure to the middle of the range before focusing. Example: min -12 and max
			// 12 give 24*0.5-12 = 0. The max > 0 test skips cameras without compensation. The area
			// weight of 1000 is the highest Camera.Area allows. Exceptions are printed and
			// swallowed.
			private void focusAt(float x, float y) {
				if (cameraController == null) return;
				Camera.Parameters parameters = cameraController.getParameters();
				if (parameters == null) return;

				// set exposure
				float exposure = 0.5f;
				brightnessBar.setProgress(exposure);
				int min = parameters.getMinExposureCompensation();
				int max = parameters.getMaxExposureCompensation();
				int value = (int)((max - min) * exposure) + min;
				if (max > 0 && value <= max && value >= min)
					parameters.setExposureCompensation(value);

				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				if (parameters.getMaxNumFocusAreas() > 0) {
					Rect rect = buildFocusRect(x, y);
					List<Camera.Area> areas = new ArrayList<>();
					areas.add(new Camera.Area(rect, 1000));
					parameters.setFocusAreas(areas);
				}

				// Cancels any running autofocus before applying the new areas, then restarts the
				// preview and triggers a fresh autofocus whose result is ignored.
				try {
					cameraController.getCamera().cancelAutoFocus();
					cameraController.setParameters(parameters);
					cameraController.getCamera().startPreview();
					cameraController.getCamera().autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Maps percent 0..1 linearly onto the compensation range. Example: 0.25 with min -12
			// and max 12 gives 6-12 = -6. Nothing is applied when max is 0 or below.
			public void adjustExposure(float percent) {
				if (cameraController == null) return;
				Camera.Parameters parameters = cameraController.getParameters();
				if (parameters == null) return;

				int min = parameters.getMinExposureCompensation();
				int max = parameters.getMaxExposureCompensation();
				int index = (int)((max - min) * percent) + min;

				if (max > 0 && index <= max && index >= min) {
					parameters.setExposureCompensation(index);
					cameraController.setParameters(parameters);
				}
			}

			private void midpoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

			// Euclidean distance between the first two pointers.
			private float distance(MotionEvent event) {
				float dx = event.getX(0) - event.getX(1);
				float dy = event.getY(0) - event.getY(1);
				return (float)Math.sqrt(dx * dx + dy * dy);
			}

			// Moves exactly one zoom step per call, whatever the size of dy. Dragging up (dy<0)
			// zooms in and dragging down zooms out, kept within 0..maxZoom.
			private void zoomByDelta(float dy) {
				if (cameraController == null) return;
				Camera.Parameters parameters = cameraController.getParameters();
				if (parameters == null) return;

				int maxZoom = parameters.getMaxZoom();
				int zoom = parameters.getZoom();

				if (dy < 0) {
					if (zoom < maxZoom)
						zoom += 1;
				} else if (dy > 0) {
					if (zoom > 0) zoom -= 1;
				}

				parameters.setZoom(zoom);
				cameraController.setParameters(parameters);
			}

			// For positive baseScale, the comparison reduces to scale > 1. A scale of exactly 1
			// counts as zoom out. Each call moves one step and folds the ratio into baseScale.
			private void zoomByScale(float scale) {
				if (cameraController == null) return;
				Camera.Parameters parameters = cameraController.getParameters();
				if (parameters == null) return;

				int maxZoom = parameters.getMaxZoom();
				int zoom = parameters.getZoom();

				if (scale * baseScale > baseScale) {  // zoom in
					if (zoom < maxZoom)
						zoom += 1;
				} else {  // zoom out
					if (zoom > 0) zoom -= 1;
				}

				baseScale = scale * baseScale;
				parameters.setZoom(zoom);
				cameraController.setParameters(parameters);
			}

			private int touchMode = MODE_INIT;

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Masking out the pointer-index bits lets secondary-finger down and up events
				// match the POINTER cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:  // 手指按下
						clearTransientUi();

						downPoint.set(event.getX(), event.getY());
						lastPoint.set(event.getX(), event.getY());
						touchMode = MODE_DRAG;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:  // 二根手指按下
						// Fingers closer than 10 px do not enter zoom mode, which keeps the later
						// ratio from dividing by a tiny distance.
						pinchDistance = distance(event);
						if (pinchDistance > 10) {
							midpoint(midPoint, event);
							touchMode = MODE_ZOOM;
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:  // 二根手指放開
						// Lifting one finger returns to INIT, so the remaining finger neither
						// drags nor pinches until a new ACTION_DOWN.
						touchMode = MODE_INIT;
						break;
					case MotionEvent.ACTION_UP:  // 手指放開
						baseScale = baseScale * pinchScale;

						Rect rect = new Rect();
						recordButton.getGlobalVisibleRect(rect);

						// Focus only happens for a single-finger touch that never moved and does
						// not land inside the record button's visible rect.
						if (touchMode == MODE_DRAG && !moved && !rect.contains((int)event.getX(), (int)event.getY())) {
							showFocusAt(event.getX(), event.getY());
							focusAt(event.getX(), event.getY());
						}
						moved = false;
						touchMode = MODE_INIT;
						break;
					case MotionEvent.ACTION_MOVE:  //手指移動
						if (touchMode == MODE_DRAG) {
							// dy is measured from the previous move event, so the 10 px threshold
							// applies per event. A slow drag that never moves 10 px between events
							// does not zoom.
							float dy = event.getY() - lastPoint.y;
							if (Math.abs(dy) > 10) {
								moved = true;
								zoomByDelta(dy);
							}
						} else if (touchMode == MODE_ZOOM) {
							float newDistance = distance(event);
							if (newDistance > 10f) {
								moved = true;
								// The ratio is relative to the previous spacing, and pinchDistance
								// is then refreshed, so each step compares against the last event
								// only.
								pinchScale = newDistance / pinchDistance;
								zoomByScale(pinchScale);
								pinchDistance = distance(event);
							}
						}
						lastPoint.set(event.getX(), event.getY());
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Created once and reused. The null check stops repeated calls from adding a second mark to
	 * dashboardLayout.
	 */
	private void ensureFocusMark() {
		if (focusMarkView == null) {
			focusMarkView = new FrameSequenceImageView(getContext());
			focusMarkView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(72), DisplayUtils.dpToPx(72)));
			focusMarkView.setVisibility(View.INVISIBLE);
			dashboardLayout.addView(focusMarkView);
		}
	}

	/**
	 * Placed at the end edge, vertically centered, with a 10dp end margin. It stays invisible
	 * until a tap or bar drag shows it.
	 */
	private void ensureBrightnessBar() {
		if (brightnessBar == null) {
			brightnessBar = new VerticalBrightnessBar(getContext());
			brightnessBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((RelativeLayout.LayoutParams) brightnessBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_END);
			((RelativeLayout.LayoutParams) brightnessBar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
			((RelativeLayout.LayoutParams) brightnessBar.getLayoutParams()).setMarginEnd(DisplayUtils.dpToPx(10));
			brightnessBar.setVisibility(View.INVISIBLE);
			dashboardLayout.addView(brightnessBar);
		}
	}

	/**
	 * No completion callback is passed, so this reopen does not run updateTextureTransform.
	 */
	private void openCamera() {
		cameraController.open(getContext(), null);
	}

	private void onBackButtonClick(View view) {
		onBackPressed();
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void toggleFlash(View view) {
		if (cameraController == null) return;

		clearTransientUi();
		Camera.Parameters params = cameraController.getParameters();
		Logger.debug(TAG, "current flash mode: " + (params != null ? params.getFlashMode() : "<null>"));
		if (params == null || params.getFlashMode() == null)
			return;

		switch (params.getFlashMode()) {
			case Camera.Parameters.FLASH_MODE_ON:
				cameraController.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				((ImageButton)view).setImageResource(R.drawable.g_flash_auto_btn);
				break;
			case Camera.Parameters.FLASH_MODE_OFF:
				cameraController.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				((ImageButton)view).setImageResource(R.drawable.g_flash_on_btn);
				break;
			case Camera.Parameters.FLASH_MODE_AUTO:
				cameraController.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				((ImageButton)view).setImageResource(R.drawable.g_flash_off_btn);
				break;

		}
	}

	/**
	 * Toggles between no delay and 5000 ms, based on whether the button is currently selected.
	 */
	private void onReciprocalClick(View view) {
		clearTransientUi();
		setReciprocalDelay(view.isSelected() ? 0 : 5000);
	}

	/**
	 * Blocks repeat taps during the switch, releases the current camera and asks for the opposite
	 * facing. onCameraSwitched re-enables the button.
	 */
	private void onFlipClick(View view) {
		if (cameraController == null) return;

		clearTransientUi();
		view.setClickable(false);
		cameraController.release();

		int cameraId = (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		cameraController.switchCamera(getContext(), cameraId, success -> onCameraSwitched(cameraId, view, success));
	}

	@SuppressWarnings("SpellCheckingInspection")
	private void onCameraSwitched(int cameraId, View view, Boolean success) {

		if (success != null) {
			Logger.info(TAG, "successfully switch camera to " + cameraId);
			flashButton.setEnabled(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK);
		} else {
			DialogBuilder builder = DialogBuilder.create(getContext());
			builder.setMessage(R.string.camera_not_support);
			builder.setOnDismissListener(this::finishActivity);
			builder.show();
		}
		view.postDelayed(() -> view.setClickable(true), 1000);
	}
	
	private void finishActivity(DialogInterface dlg) {
		getActivity().finish();
	}

	/**
	 * Always opens a fresh camera session, releasing an open one first, and runs the action only
	 * after a successful open.
	 */
	private void withCamera(Runnable runnable) {
		if (cameraController == null) return;

		if (cameraController.isOpened())
			cameraController.release();
		cameraController.open(getContext(), success -> afterCameraCheck(runnable, success));
	}

	/**
	 * On failure, the not-supported dialog closes the activity when dismissed, if the fragment is
	 * still added.
	 */
	private void afterCameraCheck(Runnable runnable, Boolean success) {
		if (!success) {
			DialogBuilder builder = DialogBuilder.create(getContext());
			builder.setMessage(R.string.camera_not_support);
			builder.setOnDismissListener(this::finishIfAdded);
			builder.show();
		} else if (runnable != null) {
			runnable.run();
		}
	}

	private void finishIfAdded(DialogInterface dlg) {
		if (isAdded()) {
			getActivity().finish();
		}
	}

	@Override
	public boolean onBackPressed() {
		if (!isAdded()) return super.onBackPressed();
		clearTransientUi();
		if (countingDown) {
			cancelCountdown();
		} else {
			Analytics.trackEvent("Studio", "Close", "Camera");
			textureView.setOnTouchListener(null);
			if (getActivity() instanceof CaptureActivity) {
				Intent intent = getActivity().getIntent();
				String launchFrom = intent != null ? intent.getStringExtra("launch_from") : null;
				// The back event is logged only when a "launch_from" extra is present and is not
				// "HeadShot".
				if (launchFrom != null && !"HeadShot".equals(launchFrom)) {
					Analytics.logEvent("Studio_Record_Back");
				}

				((CaptureActivity)getActivity()).finishOrReturnToGallery();
			}
			else {
				getActivity().finish();
			}
		}
		return true;
	}

	/**
	 * Sets both the active and the saved delay, so a later cancelCountdown restores this choice.
	 */
	private void setReciprocalDelay(int millis) {
		Logger.debug(TAG, "set reciprocal: " + millis);
		reciprocalButton.setSelected(millis > 0);
		reciprocalDelay = millis;
		savedReciprocalDelay = millis;
		updateReciprocalIcon();
	}

	private void updateReciprocalIcon() {
		boolean selected = reciprocalButton.isSelected();
		reciprocalButton.setImageResource(selected ? R.drawable.reciprocal_5s_icon : R.drawable.reciprocal_off_icon);
	}

	/**
	 * Restores the delay, shows the controls again and broadcasts the stop event so eventReceiver
	 * hides the countdown text.
	 */
	private void cancelCountdown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		countingDown = false;
		reciprocalDelay = savedReciprocalDelay;
		setControlsVisible(true);
		// broadcast event to stop displaying the countdown
		LocalBroadcast.send(getContext(), new Intent("event_countdown_timer_stop"));
	}

	/**
	 * Always counts 5000 ms with 200 ms ticks and broadcasts whole seconds, rounded up. Example:
	 * 4200 ms left gives ceil(4.2) = 5, and 4000 ms gives 4. At the end it clears countingDown,
	 * hides the text and calls startRecording.
	 */
	private void startCountdown() {
		countingDown = true;
		setControlsVisible(false);
		countDownTimer = new CountDownTimer(5000, 200) {
			@Override
			public void onTick(long millisUntilFinished) {
				int secondsUntilFinished = (int)Math.ceil(millisUntilFinished / 1000.0);
				// broadcast the remaining seconds
				LocalBroadcast.send(getContext(), new Intent("event_countdown_timer_start").putExtra("data", secondsUntilFinished));
				Logger.debug(TAG, "startCountdownTimer:: onTick : " + millisUntilFinished);
			}

			@Override
			public void onFinish() {
				Logger.debug(TAG, "startCountdownTimer:: onFinish ...");
				countingDown = false;

				// broadcast event to stop displaying the countdown
				LocalBroadcast.send(getContext(), new Intent("event_countdown_timer_stop"));
				startRecording();
			}
		};
		countDownTimer.start();
	}

	/**
	 * Posts the button reset to the UI thread, because cancelRecord can be reached from
	 * StartRecordTask's background step.
	 */
	protected void onRecordCancelled() {
		Logger.debug(TAG, "onRecordCancelled ..."); 
		runOnUiThread(this::resetRecordButton);
	}

	private void resetRecordButton() {
		recordButton.setProgress(0);
		recordButton.setRecording(false);
	}

	/**
	 * Used when stopRecording fails to stop the controller. Both size extras default to the screen
	 * width, so the default request is square. The supported sizes are only logged, and
	 * saveTakenPicture dismisses the loading indicator.
	 */
	protected void takePictureFallback() {
		if (cameraController == null) return;
		LoadingIndicator.show(getContext(), R.string.preparing, 10);

		int expectedWidth = getActivity().getIntent().getIntExtra("video_width", DisplayUtils.getScreenWidth());
		int expectedHeight = getActivity().getIntent().getIntExtra("video_height", DisplayUtils.getScreenWidth());
		Logger.log("[pochi_tag takePicture] expectedWidth: " + expectedWidth + ", expectedHeight: " + expectedHeight);
		Camera.Parameters parameters = cameraController.getParameters();
		if (parameters != null) {
			for (int i=0; i<parameters.getSupportedPictureSizes().size(); i++) {
				Camera.Size size = parameters.getSupportedPictureSizes().get(i);
				Logger.log("[pochi_tag takePicture] size.width: " + size.width + ", size.height: " + size.height);
			}
		}

		cameraController.takePicture(expectedWidth, expectedHeight, this::saveTakenPicture);
	}

	/**
	 * A null file means the capture failed: it dismisses the indicator and shows an error toast.
	 * The decoded bitmap is only logged. The picture is stored on CaptureActivity as "gallery"
	 * metadata with location, and the photo dashboard is shown.
	 */
	private void saveTakenPicture(File file) {
		Logger.info(TAG, "* take picture: " + file);
		if (file == null) {
			LoadingIndicator.dismiss();
			ToastUtils.show(getContext());
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			Logger.log("[pochi_tag takePicture] bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): " + bitmap.getHeight());
		}

		CaptureActivity cameraActivity = (CaptureActivity)getActivity();
		if (cameraActivity != null) {
			cameraActivity.mediaMetadata = new MediaMetadata("gallery", file.getPath());
			attachLocation(cameraActivity.mediaMetadata);
			cameraActivity.showPhotoDashboard(cameraActivity.mediaMetadata);
		}
		LoadingIndicator.dismiss();
	}

	@SuppressLint("ClickableViewAccessibility")
	protected void showFloatMessage(CharSequence hint, Consumer<View> listener) {
		if (floatMessageView == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ViewGroup messageLayout = new FrameLayout(getContext());
			messageLayout.setLayoutParams(params);

			floatMessageView = new TextView(getContext());
			floatMessageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			floatMessageView.setTextColor(Color.BLACK);
			floatMessageView.setBackgroundResource(R.drawable.profile_float_message_bg);
			floatMessageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			messageLayout.addView(floatMessageView);

			ViewGroup root = (ViewGroup)getView();  // dashboard root view
			// Inserting at recordView's index puts the layer just below the record view in drawing
			// order.
			root.addView(messageLayout, root.indexOfChild(recordView));
		}
		floatMessageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				floatMessageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)floatMessageView.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				layoutParams.leftMargin = layoutParams.rightMargin = DisplayUtils.dpToPx(24);
				// Places the message above the record view: the gap from the root's bottom to
				// recordView's top, reduced by the difference between the active and normal record
				// button sizes.
				layoutParams.bottomMargin = getView().getHeight() - recordView.getTop() - (DisplayUtils.getDimensionPixelSize(R.dimen.record_button_active_size) - DisplayUtils.getDimensionPixelSize(R.dimen.record_button_size));
				floatMessageView.setLayoutParams(layoutParams);
				Logger.debug(TAG, "recordView: " + recordView.getTop() + ", recordButton: " + recordButton.getTop());
			}
		});
		floatMessageView.setText(hint);
		ViewGroup parent = (ViewGroup)floatMessageView.getParent();
		parent.setEnabled(true);
		parent.setOnTouchListener((view, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setEnabled(false);
				listener.accept(view);
			}
			return true;
		});
	}

	/**
	 * Detaches only the TextView and disables its parent layer, which stays in the root. It
	 * returns true only if the view still had a parent.
	 */
	protected boolean removeFloatMessage() {
		boolean removed = false;
		if (floatMessageView != null) {
			ViewGroup parent = (ViewGroup)floatMessageView.getParent();
			if (parent != null) {
				parent.setEnabled(false);
				parent.removeView(floatMessageView);
				removed = true;
			}
			floatMessageView = null;
		}
		return removed;
	}
	/**
	 * GONE rather than INVISIBLE, so these controls also leave the layout.
	 */
	public void setControlsVisible(boolean visible) {
		actionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		flipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		flashButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Final step of a cancel: it stops the controller and restores the button and controls on the
	 * UI thread. For the model matched by isProblematicDevice, the camera is reopened before the
	 * callback runs.
	 */
	private void cancelRecordInternal(Callback callback) {
		Logger.warn(TAG, "[cancelRecord] * stop record ...");
		cameraController.stopRecording();
		runOnUiThread(this::enableRecordButton);
		if (isProblematicDevice()) {
			withCamera(() -> {
				if (callback != null) callback.call();
			});
		} else {
			if (callback != null) callback.call();
		}
	}

	/**
	 * Resets the UI and state at once, then stops the controller no sooner than 1000 ms after the
	 * start was confirmed. Example: a cancel 300 ms after start waits 700 ms. With no controller,
	 * the callback runs immediately.
	 */
	protected void cancelRecord(Callback callback) {
		Logger.debug(TAG, "[cancelRecord] cancel record: " + recording);
		onRecordCancelled();
		recording = false;

		if (recordTicker != null) recordTicker.cancel();
		LocalBroadcast.send(getContext(), new Intent("event_video_recording").putExtra("data", 0));
		recordedDuration = 0;

		if (cameraController != null) {
			final Runnable cancelRecordInternal = () -> cancelRecordInternal(callback);

			runOnUiThread(this::disableRecordButton);

			if (recordStartTime > 0) {
				long duration = System.currentTimeMillis() - recordStartTime;
				long delay = Math.max(1000 - duration, 0);
				Logger.debug(TAG, "[cancelRecord] * delay " + delay + " ms to stop record. diff=" + duration);
				postToMainDelayed(cancelRecordInternal, delay);
			} else {
				Logger.warn(TAG, "[cancelRecord] * await recording start ...");
				LocalBroadcast.register(getContext(), new BroadcastReceiver() {
					@Override 
					public void onReceive(Context context, Intent intent) { 
						// Unregisters on the first event, so the cancel runs once even if both
						// broadcasts arrive.
						LocalBroadcast.unregister(context, this);
						postToMainDelayed(cancelRecordInternal, 1000);
					}
				}, "event_video_record_start", "event_video_record_abort");
			}
		} else if (callback != null) {
			callback.call();
		}
	}
	private void disableRecordButton() {
		recordButton.setEnabled(false);
	}

	private void enableRecordButton() {
		setControlsVisible(true);
		recordButton.setEnabled(true);
	}

	/**
	 * Four outcomes: too short or no controller cancels, the subclass veto cancels and prompts
	 * login, a successful controller stop saves, and a failed stop takes a picture instead.
	 * Controls, duration and flag are reset afterwards in every case.
	 */
	private void stopRecording() {

		Logger.debug(TAG, "* stop record: " + recordedDuration + ", " + (recordedDuration > 300));
		if (recordTicker != null) recordTicker.cancel();

		if (recordedDuration < minVideoDuration || cameraController == null) {
			Logger.debug(TAG, "- onRecordVideoTooShort Build.MODEL: " + Build.MODEL);
			onRecordTooShort();
		} else if (shouldCancelRecording()) {
		    Logger.debug(TAG, "- cancel recorded video.");
		    cancelRecord(null);
		    LoginDialogs.create(getContext()).show();
		}
		else if (cameraController.stopRecording()) {
			File file = cameraController.getOutputFile();
			new SaveVideoTask(this).execute(file);
			Logger.debug(TAG, "- recorded video saved: " + file);
			Analytics.logEvent("Studio_RecordDone");
		} else {
			Logger.warn(TAG, "Failed stopping record. Use taking picture instead.");
			takePictureFallback();
		}

		setControlsVisible(true);

		recordedDuration = 0;
		recording = false;
	}

	/**
	 * The float message is removed even when the start aborts. recording is set before the task
	 * runs so its background check passes, and recordStartTime of 0 marks the start as unconfirmed
	 * until the task sets it.
	 */
	private void startRecording() {

		Logger.debug(TAG, "start record: " + recording);
		removeFloatMessage();
		if (cameraController == null || recording) return;  // early abort

		int cameraId = cameraController.getCameraId();
		recording = true; 
		recordStartTime = 0;
		recordOrientation = computeCameraRotation(deviceOrientation, cameraId); 
		new StartRecordTask(this, getStartProgressColor(), getFinishProgressColor()).execute();
		onRecordStarted();
	}

	@SuppressWarnings("SameParameterValue")
	private int computeCameraRotation(int degrees, int cameraId) {
		degrees = (degrees + 45 + 90) % 360 / 90 * 90;
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if (degrees == 90) return 270;
			if (degrees == 270) return 90;
		}
		return degrees;
	}

	/**
	 * Both size extras default to the screen width. The controller is registered with
	 * CameraRegistry, and the open is posted so textureView has its size before the transform is
	 * computed.
	 */
	private void initCamera() {
		if (!cameraEnabled)
			return;
		int expectedWidth = getActivity().getIntent().getIntExtra("video_width", DisplayUtils.getScreenWidth());
		int expectedHeight = getActivity().getIntent().getIntExtra("video_height", DisplayUtils.getScreenWidth());
		cameraController = new CameraController(this, textureView, expectedWidth, expectedHeight);
		CameraRegistry.register(cameraController);
		textureView.post(this::reopenCameraWithTransform);
	}

	private void reopenCameraWithTransform() {
		withCamera(this::updateTextureTransform);
	}

	/**
	 * Fits the preview to the view's current size, then hides CaptureActivity's mask view so the
	 * fitted preview shows.
	 */
	private void updateTextureTransform() {
		Matrix matrix = computeFitMatrix(textureView.getWidth(), textureView.getHeight(), cameraController.getPreviewSize().height, cameraController.getPreviewSize().width);
		textureView.setTransform(matrix);
		if (getActivity() != null) {
			View actCamView = ((CaptureActivity)getActivity()).maskView;
			if (actCamView != null) {
				actCamView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Progress arrives on the ticker's 0..400 scale. The countdown start event carries whole
	 * seconds, and the stop event only hides the text.
	 */
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "event_video_recording":
					recordButton.setProgress(intent.getIntExtra("data", 0));
					break;
				case "event_countdown_timer_start":
					countDownTextView.setText(String.valueOf(intent.getIntExtra("data", 0)));
					countDownTextView.setVisibility(View.VISIBLE);
					break;
				case "event_countdown_timer_stop":
					countDownTextView.setVisibility(View.GONE);
					break;
			}
		}
	};

	/**
	 * Matches one exact Build.MODEL value, ignoring case. Only cancelRecordInternal reads it, to
	 * reopen the camera after a cancel.
	 */
	private boolean isProblematicDevice() {
		return Build.MODEL.equalsIgnoreCase("CPH1607");
	}
}
