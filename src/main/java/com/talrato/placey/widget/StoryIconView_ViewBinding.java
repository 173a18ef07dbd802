/*
 * Wires the StoryIconView fields annotated with BindView to views found under a source view, and
 * clears them again on unbind. ButterKnife.bind(this) in StoryIconView constructs this class with
 * the view itself as both target and source.
 */
package com.talrato.placey.widget;

import android.support.rastermill.FrameSequenceImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class StoryIconView_ViewBinding implements Unbinder {
  private StoryIconView target;

  /**
   * The target is kept so unbind can null the same fields later.
   */
  public StoryIconView_ViewBinding(StoryIconView target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of the wrong type throws, and the quoted
    // field name goes into that error message.
    target.bubbleStoryView = Utils.findRequiredView(source, R.id.bubble_story_view, "field 'bubbleStoryView'");
    target.icon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'icon'", CircleImageView.class);
    target.highlight = Utils.findRequiredViewAsType(source, R.id.iv_highlight, "field 'highlight'", ImageView.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'loading'", ImageView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'avatarView'", ViewGroup.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatar'", FrameSequenceImageView.class);
    target.badge = Utils.findRequiredViewAsType(source, R.id.iv_badge, "field 'badge'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'name'", TextView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'text'", TextView.class);
  }

  @Override
  public void unbind() {
    StoryIconView target = this.target;
    // Unbinding twice is refused, and the target reference is dropped before its fields are
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bubbleStoryView = null;
    target.icon = null;
    target.highlight = null;
    target.loading = null;
    target.avatarView = null;
    target.avatar = null;
    target.badge = null;
    target.name = null;
    target.text = null;
  }
}
