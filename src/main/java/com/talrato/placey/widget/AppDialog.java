package com.talrato.placey.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message dialog with up to two buttons: create it, set the message and buttons, build, then
 * show it (LayerFragment.showDialog). A dialog built with no button gets an OK that closes it.
 */
public class AppDialog extends AlertDialog {
  private boolean hasButton;

  protected AppDialog(Context context) {
    super(context);
  }

  public static AppDialog create(Context context) {
    return new AppDialog(context);
  }

  public void setMessage(int messageId) {
    setMessage(getContext().getString(messageId));
  }

  /** The string resource formatted with args. */
  public void setFormattedMessage(int messageId, Object[] args) {
    setMessage(getContext().getString(messageId, args));
  }

  public void setPositiveButton(int textId, OnClickListener listener) {
    setButton(BUTTON_POSITIVE, getContext().getString(textId), listener);
    hasButton = true;
  }

  public void setNegativeButton(int textId, OnClickListener listener) {
    setButton(BUTTON_NEGATIVE, getContext().getString(textId), listener);
    hasButton = true;
  }

  public void setDismissListener(OnDismissListener listener) {
    setOnDismissListener(listener);
  }

  public void build() {
    if (!hasButton) setPositiveButton(com.talrato.placey.R.string.ok, (d, w) -> d.dismiss());
  }

  /** The no-connection message. */
  public static void showNetworkError(Context context) {
    DialogBuilder.showNetworkError(context);
  }
}
