package com.talrato.placey.ui.capture;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.talrato.app.function.Consumer;
import com.talrato.app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The device camera (android.hardware.Camera) behind a capture dashboard: opens the back or front
 * camera into the dashboard's texture view at the preview size nearest the wanted video size,
 * records video with MediaRecorder (optionally with the microphone, stopping itself at a maximum
 * duration) and takes pictures into files.
 */
public class CameraController {
  private static final String TAG = CameraController.class.getSimpleName();

  private final Fragment fragment;
  private final TextureView textureView;
  private final int expectedWidth;
  private final int expectedHeight;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private Camera camera;
  private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
  private MediaRecorder recorder;
  private File outputFile;

  public CameraController(Fragment fragment, TextureView textureView, int expectedWidth, int expectedHeight) {
    this.fragment = fragment;
    this.textureView = textureView;
    this.expectedWidth = expectedWidth;
    this.expectedHeight = expectedHeight;
  }

  public boolean isOpened() {
    return camera != null;
  }

  public Camera getCamera() {
    return camera;
  }

  public int getCameraId() {
    return cameraId;
  }

  /** Opens the current camera; the callback (may be null) gets whether it opened. */
  public void open(Context context, Consumer<Boolean> callback) {
    boolean opened = openCamera();
    if (callback != null) callback.accept(opened);
  }

  /** Opens the given camera instead; the callback gets true, or null when it could not open. */
  public void switchCamera(Context context, int cameraId, Consumer<Boolean> callback) {
    release();
    this.cameraId = cameraId;
    boolean opened = openCamera();
    if (callback != null) callback.accept(opened ? Boolean.TRUE : null);
  }

  private boolean openCamera() {
    if (camera != null) return true;
    try {
      camera = Camera.open(cameraId);
      if (camera == null) return false;
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), expectedHeight, expectedWidth);
      if (size != null) parameters.setPreviewSize(size.width, size.height);
      List<String> focusModes = parameters.getSupportedFocusModes();
      if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      camera.setParameters(parameters);
      updateDisplayOrientation();
      if (textureView.getSurfaceTexture() != null) camera.setPreviewTexture(textureView.getSurfaceTexture());
      camera.startPreview();
      return true;
    } catch (RuntimeException | IOException e) {
      Logger.error(TAG, "open camera " + cameraId + " failed", e);
      release();
      return false;
    }
  }

  /** The size with the nearest area to width x height (landscape sizes, as the camera reports them). */
  private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
    if (sizes == null || sizes.isEmpty()) return null;
    Camera.Size best = sizes.get(0);
    long target = (long) width * height;
    for (Camera.Size size : sizes) {
      if (Math.abs((long) size.width * size.height - target) < Math.abs((long) best.width * best.height - target)) best = size;
    }
    return best;
  }

  public Camera.Size getPreviewSize() {
    return camera == null ? null : camera.getParameters().getPreviewSize();
  }

  public Camera.Parameters getParameters() {
    return camera == null ? null : camera.getParameters();
  }

  public void setParameters(Camera.Parameters parameters) {
    if (camera != null) camera.setParameters(parameters);
  }

  public void setFlashMode(String mode) {
    if (camera == null) return;
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    if (modes != null && modes.contains(mode)) {
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
    }
  }

  /** Turns the preview to match the screen rotation (mirrored for the front camera). */
  public void updateDisplayOrientation() {
    if (camera == null || fragment.getContext() == null) return;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation = ((WindowManager) fragment.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
    int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        ? (360 - (info.orientation + degrees) % 360) % 360
        : (info.orientation - degrees + 360) % 360;
    camera.setDisplayOrientation(result);
  }

  /**
   * Starts recording into a new file; with audio the microphone is recorded too. onMaxDuration runs
   * on the main thread when maxDurationMs is reached. False when the recorder could not start.
   */
  public boolean startRecording(boolean audio, int maxDurationMs, int orientation, Runnable onMaxDuration) {
    if (camera == null || fragment.getContext() == null) return false;
    outputFile = new File(fragment.getContext().getCacheDir(), "record-" + System.currentTimeMillis() + ".mp4");
    try {
      camera.unlock();
      recorder = new MediaRecorder();
      recorder.setCamera(camera);
      if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      Camera.Size size = getPreviewSizeUnlocked();
      if (size != null) recorder.setVideoSize(size.width, size.height);
      recorder.setOrientationHint(orientation);
      recorder.setMaxDuration(maxDurationMs);
      recorder.setOnInfoListener((mr, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && onMaxDuration != null) handler.post(onMaxDuration);
      });
      recorder.setOutputFile(outputFile.getPath());
      recorder.prepare();
      recorder.start();
      return true;
    } catch (RuntimeException | IOException e) {
      Logger.error(TAG, "start recording failed", e);
      releaseRecorder();
      return false;
    }
  }

  private Camera.Size getPreviewSizeUnlocked() {
    try {
      return camera.getParameters().getPreviewSize();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Stops the recording; false (and no file) when nothing usable was recorded. */
  public boolean stopRecording() {
    if (recorder == null) return false;
    boolean stopped;
    try {
      recorder.stop();
      stopped = true;
    } catch (RuntimeException e) {
      Logger.error(TAG, "stop recording failed", e);
      if (outputFile != null) outputFile.delete();
      stopped = false;
    }
    releaseRecorder();
    return stopped;
  }

  public File getOutputFile() {
    return outputFile;
  }

  private void releaseRecorder() {
    if (recorder != null) {
      recorder.reset();
      recorder.release();
      recorder = null;
    }
    if (camera != null) {
      try {
        camera.lock();
      } catch (RuntimeException ignored) {
      }
    }
  }

  /** Takes a JPEG at the supported picture size nearest width x height; the callback gets its file, or null when it could not be saved. */
  public void takePicture(int width, int height, Consumer<File> callback) {
    if (camera == null || fragment.getContext() == null) return;
    final File file = new File(fragment.getContext().getCacheDir(), "picture-" + System.currentTimeMillis() + ".jpg");
    Camera.Parameters parameters = camera.getParameters();
    Camera.Size size = nearestSize(parameters.getSupportedPictureSizes(), height, width);
    if (size != null) {
      parameters.setPictureSize(size.width, size.height);
      camera.setParameters(parameters);
    }
    camera.takePicture(null, null, (data, cam) -> {
      boolean saved = false;
      try (FileOutputStream out = new FileOutputStream(file)) {
        if (data != null) {
          out.write(data);
          saved = true;
        }
      } catch (IOException e) {
        saved = false;
        Logger.error(TAG, "save picture failed", e);
      }
      if (!saved) file.delete();
      if (camera != null) camera.startPreview();
      callback.accept(saved ? file : null);
    });
  }

  public void release() {
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    if (camera != null) {
      try {
        camera.stopPreview();
      } catch (RuntimeException ignored) {
      }
      camera.release();
      camera = null;
    }
  }
}
