/*
 * Looks up the edit text and send button of the inflated input layout, stores them in
 * UserInputView's fields, and clears them on unbind.
 */
package com.talrato.placey.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrato.placey.R;

public class UserInputView_ViewBinding implements Unbinder {
  private UserInputView target;

  public UserInputView_ViewBinding(UserInputView target, View source) {
    this.target = target;

    target.mEditText = Utils.findRequiredViewAsType(source, R.id.edittext, "field 'mEditText'", AppEditText.class);
    // The send button is taken as a plain View, so any view type with this id works.
    target.mSendButton = Utils.findRequiredView(source, R.id.button_send, "field 'mSendButton'");
  }

  @Override
  public void unbind() {
    UserInputView target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditText = null;
    target.mSendButton = null;

  }
}
