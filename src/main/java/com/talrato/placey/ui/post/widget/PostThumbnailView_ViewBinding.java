/*
 * Binds PostThumbnailView's imageView and badge from the imageview and badge ids, throwing if
 * either is missing or is not an ImageView. unbind() clears both fields and throws if called after
 * the first time.
 */
package com.talrato.placey.ui.post.widget;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class PostThumbnailView_ViewBinding implements Unbinder {
  private PostThumbnailView target;

  public PostThumbnailView_ViewBinding(PostThumbnailView target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'imageView'", ImageView.class);
    target.badge = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badge'", ImageView.class);
  }

  @Override
  public void unbind() {
    PostThumbnailView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.badge = null;
  }
}
