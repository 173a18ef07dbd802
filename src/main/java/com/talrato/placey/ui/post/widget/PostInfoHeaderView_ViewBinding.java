/*
 * Binds PostInfoHeaderView's single titleTextView and fails with an error naming the field if
 * textview_title is missing or is not a TextView. unbind() clears the field and throws if called a
 * second time.
 */
package com.talrato.placey.ui.post.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class PostInfoHeaderView_ViewBinding implements Unbinder {
  private PostInfoHeaderView target;

  public PostInfoHeaderView_ViewBinding(PostInfoHeaderView target, View source) {
    this.target = target;

    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.textview_title, "field 'titleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    PostInfoHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
  }
}
