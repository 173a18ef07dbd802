/*
 * Looks up the four child views of the video overlay by id in a source view, stores them in the
 * overlay's fields, and clears them on unbind.
 */
package com.talrato.placey.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;
import com.ksyun.media.player.KSYTextureView;

public class SubtitleVideoView_ViewBinding implements Unbinder {
  private SubtitleVideoView target;

  public SubtitleVideoView_ViewBinding(SubtitleVideoView target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.videoview, "field 'videoView'", KSYTextureView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.button_close, "field 'closeButton'", ImageButton.class);
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.tv_subtitle, "field 'subtitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    SubtitleVideoView target = this.target;
    // A second unbind throws. The target reference is dropped before its fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoView = null;
    target.progressBar = null;
    target.closeButton = null;
    target.subtitleTextView = null;

  }
}
