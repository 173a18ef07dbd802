package com.talrato.placey.ui.profile;

import android.content.Context;

import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.widget.LoadingIndicator;
import com.talrato.sdk.callback.BooleanCallback;

/**
 * The answer to the settings form's "preview on Wi-Fi only" switch: once the server has the
 * setting the device keeps it too; the spinner the switch opened closes either way.
 */
class PreviewOnWifiCallback extends BooleanCallback {
  private final Context context;
  private final boolean enabled;

  PreviewOnWifiCallback(ProfileSettingPage page, boolean enabled) {
    this.context = page.getContext();
    this.enabled = enabled;
  }

  @Override
  public void onSuccess(boolean success) {
    if (success) UserPrefs.getInstance(context).setPreviewOnWifiEnabled(enabled);
    LoadingIndicator.dismiss(success);
  }
}
