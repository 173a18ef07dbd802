/*
 * A camera dashboard that shows a mask with a shape from its arguments and a single shutter
 * button. Tapping the shutter, or a recording that ends too short, leads to takePictureFallback;
 * the short-recording path cancels the recording first. A finished recording's metadata is stored
 * on the hosting CaptureActivity, which then opens trimming with 1. Both progress colors are the
 * highlight color.
 */
package com.talrato.placey.ui.capture.dashboard;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.talrato.placey.ApplicationLoader;
import com.talrato.placey.R;
import com.talrato.placey.ui.capture.CaptureActivity;
import com.talrato.placey.ui.capture.MediaMetadata;

@SuppressLint("ValidFragment")
public class ShapeCameraDashboard extends BaseCameraDashboard {

  @BindView(R.id.button_shutter) ImageButton shutterButton;

  /**
   * Leaves the arguments unset, so requireArguments in onViewCreated throws unless arguments are
   * supplied some other way.
   */
  public ShapeCameraDashboard() {
  }

  // The shape is kept in the arguments, so a dashboard that the system recreates keeps it.
  public ShapeCameraDashboard(int shape) {
    Bundle args = new Bundle();
    args.putInt("shape_type", shape);
    setArguments(args);
  }

  private void onBackButtonClick(View v) {
    takePictureFallback();
  }

  @Override
  protected void onRecordFinished(Uri outputFileUri, MediaMetadata metadata) {
    super.onRecordFinished(outputFileUri, metadata);    
    // The cast assumes the host is a CaptureActivity; any other host throws ClassCastException
    // here.
    CaptureActivity activity = (CaptureActivity)getActivity();
    activity.mediaMetadata = metadata;
    activity.showTrimming(1, metadata);
  }

  @Override
  protected void clearTransientUi() {

  }
  
  @Override
  protected void onRecordTooShort() {
    // Cancels the recording first and runs the picture fallback as its callback.
    cancelRecord(this::takePictureFallback);
  }  
  
  @Override
  public void setControlsVisible(boolean visible) {
    super.setControlsVisible(visible);
    // GONE, not INVISIBLE, so a hidden shutter also gives up its layout space.
    shutterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }  
  
  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    maskView.setVisibility(View.VISIBLE);
    maskView.setShape(requireArguments().getInt("shape_type"));

    shutterButton.setOnClickListener(this::onBackButtonClick);
  }

@Override
  public int getFinishProgressColor() {
    return ContextCompat.getColor(ApplicationLoader.getContext(), R.color.highlight);
  }

  @Override
  public int getStartProgressColor() {
    return ContextCompat.getColor(ApplicationLoader.getContext(), R.color.highlight);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.bg_dashboard_camera_for_profile;
  }
}
