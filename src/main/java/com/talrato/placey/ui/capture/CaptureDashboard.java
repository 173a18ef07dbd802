package com.talrato.placey.ui.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

/**
 * A panel of CaptureActivity (camera, shaped camera, photo crop, video trimming), shown in its
 * R.id.dashboard container under the "dashboard" tag. Each panel names its layout; its views are
 * bound on creation. The activity offers back presses to the panel first.
 */
public abstract class CaptureDashboard extends Fragment {

  public abstract int getLayoutResId();

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(getLayoutResId(), container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  /** Runs the action on the main thread through the activity; nothing once the panel is detached. */
  public void runOnUiThread(Runnable action) {
    if (getActivity() != null) getActivity().runOnUiThread(action);
  }

  /** True when the panel consumed the back press. */
  public boolean onBackPressed() {
    return false;
  }
}
