/*
 * Binds and clears the only text label of the plain-text row holder: the constructor looks the
 * view up by id and stores it on the holder, and unbind undoes that.
 */
package com.talrato.placey.ui.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class UserAdapter$TextViewHolder_ViewBinding implements Unbinder {
  private UserAdapter.TextViewHolder target;

  public UserAdapter$TextViewHolder_ViewBinding(UserAdapter.TextViewHolder target, View source) {
    this.target = target;

    target.textView = Utils.findRequiredViewAsType(source, R.id.textview, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    UserAdapter.TextViewHolder target = this.target;
    // A second unbind call throws here, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
