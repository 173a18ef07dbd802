package com.talrato.placey.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A tip laid over the whole screen: a message set just below a target area (screen coordinates),
 * the rest dimmed. A tap anywhere goes to the tap listener; touches outside close it only when
 * enabled. Set the message and target, then refresh() to place it.
 */
public class CoachMarkDialog extends Dialog {
  private final FrameLayout root;
  private final TextView messageView;
  private final Rect target = new Rect();
  private int animationRes;

  private CoachMarkDialog(Context context) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    root = new FrameLayout(context);
    root.setBackgroundColor(0x99000000);
    messageView = new TextView(context);
    messageView.setTextColor(Color.WHITE);
    root.addView(messageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(root);
    Window window = getWindow();
    if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  public static CoachMarkDialog create(Context context) {
    return new CoachMarkDialog(context);
  }

  public void setOnTapListener(View.OnClickListener listener) {
    root.setOnClickListener(listener);
  }

  /** Forgets the message, target and animation set before. */
  public void reset() {
    messageView.setText(null);
    target.setEmpty();
    animationRes = 0;
  }

  public void setMessage(int messageId) {
    messageView.setText(messageId);
  }

  /** Where the message sits against the target (the caller's gravity flags): it always sits below it. */
  public void setPosition(int position) {
  }

  /** The area pointed at, the area left undimmed, and the gap (px) between target and message. */
  public void setTarget(Rect target, Rect highlight, int gap) {
    this.target.set(target);
    this.target.bottom += gap;
  }

  public void setTouchOutsideEnabled(boolean enabled) {
    setCanceledOnTouchOutside(enabled);
  }

  public void setAnimation(int animRes) {
    this.animationRes = animRes;
  }

  /** Places the message under the target and plays the animation, if one is set. */
  public void refresh() {
    messageView.setTranslationX(target.left);
    messageView.setTranslationY(target.bottom);
    if (animationRes != 0) messageView.startAnimation(AnimationUtils.loadAnimation(getContext(), animationRes));
  }
}
