package com.talrato.placey.ui.capture.camera;

import com.talrato.placey.ui.capture.CameraController;

import java.lang.ref.WeakReference;

/**
 * Keeps the one camera controller in use: registering a new one releases the camera that an
 * earlier, still registered controller holds, so two dashboards never hold the device camera.
 */
public final class CameraRegistry {
  private static WeakReference<CameraController> current = new WeakReference<>(null);

  private CameraRegistry() {}

  public static synchronized void register(CameraController controller) {
    CameraController previous = current.get();
    if (previous != null && previous != controller && previous.isOpened()) {
      previous.release();
    }
    current = new WeakReference<>(controller);
  }
}
