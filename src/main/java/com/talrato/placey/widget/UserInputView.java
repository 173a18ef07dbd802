/*
 * Text entry bar with a send button, whose inner layout is chosen by an XML attribute. The
 * constructors read the max length and the layout id; onFinishInflate then inflates that layout
 * into this view, binds its edit text and send button, and wires them up. Each text change
 * re-checks whether send is enabled and forwards the text to the change listener, and a send click
 * hands the current text to the input listener. While the view is attached, the host activity's
 * window resizes for the soft keyboard.
 */
package com.talrato.placey.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.app.base.ClickLock;
import com.talrato.app.log.Logger;
import com.talrato.placey.R;

public class UserInputView extends LinearLayout {
  /**
   * A maxLength of 0 means no length filter is installed.
   */
  private int maxLength, inputLayoutId;
  private BackKeyListener backKeyListener;
  private UserInputView.InputListener inputListener;
  private UserInputView.InputChangeListener inputChangeListener;
  @BindView(R.id.edittext) AppEditText mEditText;
  @BindView(R.id.button_send) View mSendButton;

  public UserInputView(Context context) {
    super(context);
    readAttributes(context, null);
  }

  public UserInputView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public UserInputView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  /**
   * Reads the max length and the layout id. Without attrs both stay 0.
   */
  private void readAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserInputView);
      if (a.hasValue(R.styleable.UserInputView_uiv_b_maxLength)) {
        maxLength = a.getInteger(R.styleable.UserInputView_uiv_b_maxLength, 0);
      }
      if (a.hasValue(R.styleable.UserInputView_uiv_a_inputLayout)) {
        inputLayoutId = a.getResourceId(R.styleable.UserInputView_uiv_a_inputLayout, 0);
      }

      a.recycle();
    }
  }

  private void notifyInput() {
    if (inputListener != null) {
      // Passes the edit text's Editable itself rather than a String.
      inputListener.onInputSubmitted(this, mEditText.getText());
    }
  }

  private void onSendClick(View view) {
    if (this.inputListener != null) {
      this.inputListener.onInputSubmitted(this, this.mEditText.getText());
    }
  }

  /**
   * Used for send buttons other than AppButton or AppImageView; the submit runs through
   * ClickLock.tryLock instead of being called directly.
   */
  private void postSend(View view) {
    ClickLock.tryLock(() -> notifyInput());
  }

  private void updateSendButton() {
    // Whitespace-only text such as "   " has trimmed length 0, so the button is disabled and drawn
    // at 30% opacity. Alpha is read back from isEnabled, so the two always match.
    this.mSendButton.setEnabled(TextUtils.getTrimmedLength(this.mEditText.getText()) > 0);
    this.mSendButton.setAlpha(this.mSendButton.isEnabled() ? 1.0F : 0.3F);
  }

  public void clearText() {
    this.mEditText.setText("");
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // Only while an input method is active, a back key down clears the text and focus before the
    // keyboard handles it. The back-key listener then decides whether the event is consumed;
    // without a listener the default dispatch runs. Key-up and other keys always take the default
    // path.
    if (((InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        this.mEditText.setText("");
        this.mEditText.clearFocus();
        if (this.backKeyListener != null) {
          return this.backKeyListener.onBackKeyPressed();
        }
        return super.dispatchKeyEventPreIme(event);
      }
      return super.dispatchKeyEventPreIme(event);

    }

    return super.dispatchKeyEventPreIme(event);
  }

  public EditText getEditText() {
    return this.mEditText;
  }

  public Editable getText() {
    return this.mEditText.getText();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The context is cast to Activity, so outside the editor this view must be created with an
    // Activity context.
    Logger.debug("UserInputView", "onAttachedToWindow ... ");
    // keep input view above the keyboard
    if (!isInEditMode()) {
      ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Logger.debug("UserInputView", "onDetachedFromWindow ... ");
    // On detach the window is set to adjust nothing, not back to the mode it had before attach.
    if (!isInEditMode()) {
      ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // inputLayoutId must name a layout with edittext and button_send ids, or binding throws. The
    // layout is inflated with this view as its parent, so its views become children here.
    ButterKnife.bind(this, LinearLayout.inflate(getContext(), inputLayoutId, this));

    // setFilters replaces any filters the layout set on the edit text; e.g. maxLength 140 caps
    // both typing and pasting at 140 characters.
    if (maxLength > 0) {
      mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    mEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        updateSendButton();
        if (inputChangeListener != null) {
          inputChangeListener.onInputChanged(s);
        }
      }
    });
    // AppButton and AppImageView clicks submit directly; any other view goes through postSend.
    if (mSendButton instanceof AppButton || mSendButton instanceof AppImageView) {
      mSendButton.setOnClickListener(view -> onSendClick(view));
    } else {
      mSendButton.setOnClickListener(view -> postSend(view));
    }
    // Sets the starting state, e.g. disabled for an empty field, because the watcher runs only on
    // changes.
    updateSendButton();
  }

  public void setHint(int resId) {
    mEditText.setHint(resId);
  }

  public void setOnBackKeyEventListener(BackKeyListener lis) {
    backKeyListener = lis;
  }

  public void setOnEditListener(AppEditText.EditTextListener lis) {
    this.mEditText.setOnEditListener(lis);
  }

  public void setOnInputChangeListener(UserInputView.InputChangeListener mInputChangeListener) {
    inputChangeListener = mInputChangeListener;
  }

  public void setOnInputListener(UserInputView.InputListener lis) {
    inputListener = lis;
  }

  public interface BackKeyListener {
    boolean onBackKeyPressed();
  }

  public interface InputChangeListener {
    void onInputChanged(CharSequence s);
  }

  public interface InputListener {
    void onInputSubmitted(UserInputView inputView, CharSequence text);
  }
}
