/*
 * Preview-and-crop screen for a single photo. onCreate unwraps the MediaMetadata from the "data"
 * argument. onViewCreated sets up the mask by shape, wires the back and confirm buttons, and
 * decodes the image near screen size, rotated by its stored orientation. Confirm crops the image
 * view's drawn bitmap to the mask rectangle, or to a square the bitmap's width on a side. It saves
 * the crop as a temporary JPEG, starts the upload service and hands the file to CaptureActivity.
 * Back either reopens the camera or gallery, chosen by backMode, or finishes the activity.
 */
package com.talrato.placey.ui.capture.dashboard;

import com.talrato.app.util.PhotoUtils;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.log.Logger;
import com.talrato.placey.util.BitmapUtils;
import com.talrato.placey.util.ToastUtils;
import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.base.FileSystem;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.CaptureDashboard;
import com.talrato.placey.ui.capture.MediaMetadata;
import com.talrato.placey.ui.capture.service.CaptureUploadService;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.placey.widget.color.MaskView;
import com.talrato.placey.widget.haptic.HapticActionBar;
import com.talrato.placey.R;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoDashboard extends CaptureDashboard {

  private final static String TAG = PhotoDashboard.class.getSimpleName();

  @BindView(com.talrato.placey.R.id.photo_image)
  ImageView mPhotoImage;

  @BindView(com.talrato.placey.R.id.mask_view)
  MaskView mMaskView;

  @BindView(R.id.action_bar)
  HapticActionBar mActionBar;

  /**
   * Must be set through setMaskShape before the view is created; onViewCreated and exportPhoto
   * branch on 4096, 4097 and 4098.
   */
  private int maskShape;
  /**
   * Defaults to the camera request code, so back reopens the camera unless setBackMode changes it.
   */
  private int backMode = CaptureActivity.REQUEST_CODE_CAMERA;
  private MediaMetadata metadata;

  @Override
  public int getLayoutResId() {
    return com.talrato.placey.R.layout.bg_dashboard_photo;
  }

  private void exportPhoto() {
    // Crops from the image view's drawing cache, so the result is the scaled picture as drawn, not
    // the file's full resolution.
    mPhotoImage.setDrawingCacheEnabled(true);
    Bitmap srcBitmap = mPhotoImage.getDrawingCache();
    Logger.log("[export] bitmap: width -> " + srcBitmap.getWidth() + ", height -> " + srcBitmap.getHeight());
    Logger.log("[export] mMaskView.getMaskRect() -> " + mMaskView.getMaskRect().left + "," + mMaskView.getMaskRect().top + "," + mMaskView.getMaskRect().right + "," + mMaskView.getMaskRect().bottom );

    int x = 0;
    // Default crop is a square the bitmap's width on a side. Its top is the mask's top scaled by
    // bitmap width over mask width. For example, a width of 1080, a mask top of 300 and a mask
    // width of 900 give y = 360. Multiplying before dividing keeps the integer result from
    // truncating early.
    int y = mMaskView.getMaskRect().top * srcBitmap.getWidth()  / mMaskView.getMaskRect().width();
    int width = srcBitmap.getWidth();
    int height = srcBitmap.getWidth();


    // Shapes 4097 and 4098 crop exactly to the mask rectangle; any other shape keeps the default
    // square.
    if (maskShape == 4097) {
      x = mMaskView.getMaskRect().left;
      y = mMaskView.getMaskRect().top;
      width = mMaskView.getMaskRect().width();
      height = mMaskView.getMaskRect().height();

    } else if (maskShape == 4098) {
      x = mMaskView.getMaskRect().left;
      y = mMaskView.getMaskRect().top;
      width = mMaskView.getMaskRect().width();
      height = mMaskView.getMaskRect().height();

    }

    // Moves the crop up so it ends at the bitmap's bottom edge; for example, a height of 1080 and
    // y 500 on a 1400 px tall bitmap give y = 320.
    if (y + height > srcBitmap.getHeight()) {
      y = srcBitmap.getHeight() - height;
    }
    Logger.log("[export] bitmap: width -> " + srcBitmap.getWidth() + ", x + width -> " + (x + width));

    srcBitmap = Bitmap.createBitmap(srcBitmap, x, y, width, height);

    final File photoPath = FileSystem.createTempFile("jpg");
    try {
      BitmapUtils.save(srcBitmap, photoPath, Bitmap.CompressFormat.JPEG);
      // The loading indicator is hidden on both the success and the failure path.
      LoadingIndicator.hide();

      // The new metadata keeps the original provider but points at the saved JPEG.
      MediaMetadata outMetadata = new MediaMetadata(metadata.provider, photoPath.getPath());

      CaptureUploadService.start(ApplicationLoader.getContext(), getMaskShape(), outMetadata);
      if (getActivity() != null && getActivity() instanceof CaptureActivity) {
        ((CaptureActivity) getActivity()).finishFragment(Uri.fromFile(photoPath), outMetadata);
      }
    } catch (IOException e) {
      e.printStackTrace();
      LoadingIndicator.hide();
      // If saving fails, the screen stays open and only a toast is shown.
      ToastUtils.show(getContext());
    }

  }

  private void onBackClick(View view) {
    onBackPressed();
  }

  private void onConfirmClick(View view) {
    exportPhoto();
  }

  @Override
  public boolean onBackPressed() {
    Logger.debug(TAG, "onBackPressed: " + getActivity().getIntent().getData());
    // Back reopens the camera or gallery only when the intent carries no data; otherwise, or for
    // any other backMode, the activity finishes. The method always returns true.
    if (getActivity().getIntent().getData() == null) {
      if (backMode == CaptureActivity.REQUEST_CODE_CAMERA) {
        ((CaptureActivity) getActivity()).requestCameraPermission();
      } else if (backMode == CaptureActivity.REQUEST_CODE_GALLERY) {
        ((CaptureActivity) getActivity()).openGallery();
      } else {
        getActivity().finish();
      }
    } else {
      getActivity().finish();
    }
    return true;
  }

  public int getMaskShape() {
    return maskShape;
  }

  public void setMaskShape(int maskShape) {
    this.maskShape = maskShape;
  }

  public void setBackMode(int backMode) {
    this.backMode = backMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must hold a parceled MediaMetadata under "data"; onViewCreated and exportPhoto
    // both read it.
    metadata = Parcels.unwrap(getArguments().getParcelable("data"));
    Logger.debug(TAG, "metadata: " + metadata);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ButterKnife.bind(this, view);

    // The mask is fixed by default. Shape 4096 hides it; 4097 and 4098 make it movable, scalable
    // and visible with that shape; any other value leaves its visibility as in the layout.
    mMaskView.setMoveable(false);
    mMaskView.setScaleable(false);
    if (maskShape == 4096) {
      mMaskView.setVisibility(View.INVISIBLE);
    } else if (maskShape == 4097) {
      mMaskView.setMoveable(true);
      mMaskView.setScaleable(true);
      mMaskView.setVisibility(View.VISIBLE);
      mMaskView.setShape(4097);
    } else if (maskShape == 4098) {
      mMaskView.setMoveable(true);
      mMaskView.setScaleable(true);
      mMaskView.setVisibility(View.VISIBLE);
      mMaskView.setShape(4098);
    }

    if (getActivity().getIntent().hasExtra("video_trimming_title")) {
      mActionBar.setTitle(getActivity().getIntent().getStringExtra("video_trimming_title"));
    }

    mActionBar.setButtonClickListener(1, v -> onBackClick(v));
    mActionBar.setButtonClickListener(2, v -> onConfirmClick(v));

    // 解析 orientaion
    File imageFile = new File(metadata.path);
    int orientation = 0;
    try {
      // Orientation stays 0 if reading it fails.
      orientation = PhotoUtils.getOrientation(imageFile);
    } catch (IOException e) {
      e.printStackTrace();
    }
    int w = Resources.getSystem().getDisplayMetrics().widthPixels;
    int h = Resources.getSystem().getDisplayMetrics().heightPixels;
    // The target size is the screen in portrait: the shorter side as width and the longer as
    // height.
    int reqWidth = Math.min(w, h); // View 寬
    int reqHeight = Math.max(w, h); // View 高

    Logger.log("[PhotoDashboard].onViewCreated() reqWidth: " + reqWidth + ", reqHeight: " + reqHeight);

    try {
      // First decode with inJustDecodeBounds=true to check dimensions
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode reads the image size without allocating pixels.
      options.inJustDecodeBounds = true;
      try (FileInputStream in = new FileInputStream(imageFile)) {
        BitmapFactory.decodeStream(in, null, options);
      }
      if (options.outWidth > 0 && options.outHeight > 0) {
        Logger.log("[PhotoDashboard].onViewCreated() options.outWidth: " + options.outWidth + ", options.outHeight: " + options.outHeight);
        // A landscape image swaps the target to landscape; for example, a 1080x2340 screen with a
        // 4000x3000 photo targets 2340x1080.
        if (options.outWidth > options.outHeight) { // wide -> swap widthx & height set
          int t = reqWidth;
          reqWidth = reqHeight;
          reqHeight = t;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imageFile.getAbsolutePath(), reqWidth, reqHeight);
    // Rotated after the sampled decode, so the rotation works on the reduced bitmap.
    bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
    Logger.log("[PhotoDashboard].onViewCreated() bitmap.width: " +
        (bitmap == null ? 0 : bitmap.getWidth()) +
        ", bitmap.height: " +
        (bitmap == null ? 0 : bitmap.getHeight()));

    mPhotoImage.requestLayout();
    mMaskView.requestLayout();
    mPhotoImage.setImageBitmap(bitmap);
  }
}
