/*
 * Builds four side-by-side single-digit numeric boxes in code that move focus forward as digits
 * are typed and backward on backspace in an empty box, reporting the joined code to a listener
 * after each change. A transparent view laid over all four takes every touch and decides which box
 * gets focus. The constructors call setup, which creates the boxes and overlay before
 * setupListeners wires them, so the fields are non-null once construction ends.
 */
package com.talrato.placey.ui.geoinfo;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talrato.placey.R;
import com.talrato.placey.util.DisplayUtils;

public class VerificationCodeView extends RelativeLayout {

    public EditText codeInput1;
    public EditText codeInput2;
    public EditText codeInput3;
    public EditText codeInput4;
    public View touchArea;
    /**
     * Optional; every path that reports a change checks it for null first.
     */
    private CodeChangeListener codeListener;

    public VerificationCodeView(Context context) {
        super(context);
        setup(context);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * Acts only on DEL key down; if box 2 is already empty, focus moves to box 1 and box 1 is
     * emptied, so one backspace removes the previous digit. Key listeners run before the EditText
     * handles the key, so the reported code still holds box 2's digit when it had one; the box's
     * TextWatcher reports again after the deletion. Returning false lets the EditText process the
     * key normally.
     */
    private boolean handleBackspaceOnSecond(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (codeInput2.getText().toString().length() == 0) {
                    codeInput2.clearFocus();
                    codeInput1.requestFocus();
                    codeInput1.getEditableText().clear();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        }

        return false;
    }

    /**
     * Same as for box 2, moving back to and emptying box 3's neighbour, box 2.
     */
    private boolean handleBackspaceOnThird(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (codeInput3.getText().toString().length() == 0) {
                    codeInput3.clearFocus();
                    codeInput2.requestFocus();
                    codeInput2.getEditableText().clear();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        }

        return false;
    }

    /**
     * Same as for box 2, moving back to and emptying box 3.
     */
    private boolean handleBackspaceOnFourth(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (codeInput4.getText().toString().length() == 0) {
                    codeInput4.clearFocus();
                    codeInput3.requestFocus();
                    codeInput3.getEditableText().clear();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        }

        return false;
    }

    /**
     * Returns true to consume the event, so the boxes beneath never take the touch directly; this
     * runs for every touch event of a gesture, not only the first.
     */
    private boolean onTouchArea(View v, MotionEvent event) {
        focusNextEmptyField();
        return true;
    }

    private void setupListeners() {
        codeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing into a box that already holds a digit yields two characters; deleting
                // from 0 to length minus 1 keeps only the last, e.g. "37" becomes "7". That delete
                // re-enters this watcher with length 1, which moves focus again and reports again.
                if (s.toString().length() > 0) {
                    if (s.toString().length() > 1) {
                        s.delete(0, s.toString().length() - 1);
                    }
                    codeInput1.clearFocus();
                    codeInput2.requestFocus();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        });

        codeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same trimming as box 1, then forward to box 3; an emptied box only reports.
                if (s.toString().length() > 0) {
                    if (s.toString().length() > 1) {
                        s.delete(0, s.toString().length() - 1);
                    }
                    codeInput2.clearFocus();
                    codeInput3.requestFocus();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        });

        codeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same trimming, then forward to box 4.
                if (s.toString().length() > 0) {
                    if (s.toString().length() > 1) {
                        s.delete(0, s.toString().length() - 1);
                    }
                    codeInput3.clearFocus();
                    codeInput4.requestFocus();
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        });

        codeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box has nowhere to move, so once it holds a digit the keyboard is
                // hidden instead.
                if (s.toString().length() > 0) {
                    if (s.toString().length() > 1) {
                        s.delete(0, s.toString().length() - 1);
                    }
                    DisplayUtils.hideKeyboard(codeInput4);
                }
                if (codeListener != null) {
                    codeListener.onCodeChanged(getVerificationCode());
                }
            }
        });

        // Box 1 gets no key listener because there is no box before it to step back to.
        codeInput2.setOnKeyListener((v, keyCode, event) -> {
            return handleBackspaceOnSecond(v, keyCode, event);
        });

        codeInput3.setOnKeyListener((v, keyCode, event) -> {
            return handleBackspaceOnThird(v, keyCode, event);
        });

        codeInput4.setOnKeyListener((v, keyCode, event) -> {
            return handleBackspaceOnFourth(v, keyCode, event);
        });

        touchArea.setOnTouchListener((v, event) -> {
            return onTouchArea(v, event);
        });
    }

    /**
     * Empty boxes add nothing, so boxes "1", "", "3", "" give "13" and the positions of the digits
     * are lost.
     */
    public String getVerificationCode() {
        return codeInput1.getText().toString()
                + codeInput2.getText().toString()
                + codeInput3.getText().toString()
                + codeInput4.getText().toString();
    }

    /**
     * Checks from the last box backwards and focuses the box after the last filled one, or box 4
     * when box 3 or 4 is filled. Boxes "5", "2", "", "" focus box 3; boxes "5", "", "3", "" focus
     * box 4 even though box 2 is empty; all empty focuses box 1.
     */
    public void focusNextEmptyField() {
        // Clearing focus on all four first leaves only the chosen box focused.
        codeInput1.clearFocus();
        codeInput2.clearFocus();
        codeInput3.clearFocus();
        codeInput4.clearFocus();
        if (!TextUtils.isEmpty(codeInput4.getText().toString())) {
            codeInput4.requestFocus();
            DisplayUtils.showKeyboard(codeInput4);
        } else if (!TextUtils.isEmpty(codeInput3.getText().toString())){
            codeInput4.requestFocus();
            DisplayUtils.showKeyboard(codeInput4);
        } else if (!TextUtils.isEmpty(codeInput2.getText().toString())){
            codeInput3.requestFocus();
            DisplayUtils.showKeyboard(codeInput3);
        } else if (!TextUtils.isEmpty(codeInput1.getText().toString())){
            codeInput2.requestFocus();
            DisplayUtils.showKeyboard(codeInput2);
        } else {
            codeInput1.requestFocus();
            DisplayUtils.showKeyboard(codeInput1);
        }

    }

    public void setOnCodeChangedListener(CodeChangeListener listener) {
        this.codeListener = listener;
    }

    /**
     * Creates a wrap-content root inside this view and four boxes 20dp wide, each after the first
     * placed END_OF the previous one with an 8dp start margin.
     */
    public void setup(Context context) {
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(root);

        codeInput1 = new EditText(context);
        // The four box ids and the overlay id must differ from one another within root, because
        // the END_OF and ALIGN rules below find their anchors by these ids.
        codeInput1.setId(0x1003);
        codeInput1.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(20.0F),
                LayoutParams.WRAP_CONTENT));
        codeInput1.setTextSize(28);
        codeInput1.setTextColor(Color.BLACK);
        codeInput1.setBackgroundColor(Color.TRANSPARENT);
        codeInput1.setGravity(Gravity.CENTER);
        codeInput1.setBackgroundResource(R.drawable.edit_bg);
        // A numeric keyboard does not stop pasting several characters; the watchers trim each box
        // to its last character.
        codeInput1.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput1.setSingleLine(true);
        root.addView(codeInput1);

        codeInput2 = new EditText(context);
        codeInput2.setId(0x1004);
        codeInput2.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(20.0F),
                LayoutParams.WRAP_CONTENT));
        codeInput2.setTextSize(28);
        codeInput2.setTextColor(Color.BLACK);
        codeInput2.setBackgroundColor(Color.TRANSPARENT);
        codeInput2.setGravity(Gravity.CENTER);
        codeInput2.setBackgroundResource(R.drawable.edit_bg);
        codeInput2.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput2.setSingleLine(true);
        ((RelativeLayout.LayoutParams) codeInput2.getLayoutParams()).addRule(RelativeLayout.END_OF, codeInput1.getId());
        ((RelativeLayout.LayoutParams) codeInput2.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(8.0F));
        root.addView(codeInput2);

        codeInput3 = new EditText(context);
        codeInput3.setId(0x1005);
        codeInput3.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(20.0F),
                LayoutParams.WRAP_CONTENT));
        codeInput3.setTextSize(28);
        codeInput3.setTextColor(Color.BLACK);
        codeInput3.setBackgroundColor(Color.TRANSPARENT);
        codeInput3.setGravity(Gravity.CENTER);
        codeInput3.setBackgroundResource(R.drawable.edit_bg);
        codeInput3.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput3.setSingleLine(true);
        ((RelativeLayout.LayoutParams) codeInput3.getLayoutParams()).addRule(RelativeLayout.END_OF, codeInput2.getId());
        ((RelativeLayout.LayoutParams) codeInput3.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(8.0F));
        root.addView(codeInput3);

        codeInput4 = new EditText(context);
        codeInput4.setId(0x1006);
        codeInput4.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(20.0F),
                LayoutParams.WRAP_CONTENT));
        codeInput4.setTextSize(28);
        codeInput4.setTextColor(Color.BLACK);
        codeInput4.setBackgroundColor(Color.TRANSPARENT);
        codeInput4.setGravity(Gravity.CENTER);
        codeInput4.setBackgroundResource(R.drawable.edit_bg);
        codeInput4.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput4.setSingleLine(true);
        ((RelativeLayout.LayoutParams) codeInput4.getLayoutParams()).addRule(RelativeLayout.END_OF, codeInput3.getId());
        ((RelativeLayout.LayoutParams) codeInput4.getLayoutParams()).setMarginStart(DisplayUtils.dpToPx(8.0F));
        root.addView(codeInput4);

        // Transparent overlay spanning all four inputs; a touch focuses the next field to fill
        touchArea = new View(context);
        // Aligned to box 1's start and top and box 4's end and bottom, so it covers the whole row,
        // including the margins between boxes.
        touchArea.setId(0x1007);
        touchArea.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) touchArea.getLayoutParams()).addRule(RelativeLayout.ALIGN_START, codeInput1.getId());
        ((RelativeLayout.LayoutParams) touchArea.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP, codeInput1.getId());
        ((RelativeLayout.LayoutParams) touchArea.getLayoutParams()).addRule(RelativeLayout.ALIGN_END, codeInput4.getId());
        ((RelativeLayout.LayoutParams) touchArea.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, codeInput4.getId());
        root.addView(touchArea);

        // Runs last because the listeners refer to all four boxes and the overlay created above.
        setupListeners();
    }

    public interface CodeChangeListener {
        void onCodeChanged(String code);
    }


    /** Empties the four code boxes. */
    public void clear() {
        // Each clear fires that box's watcher, so a listener receives four reports, the last one
        // an empty string; an emptied box moves no focus.
        codeInput1.getEditableText().clear();
        codeInput2.getEditableText().clear();
        codeInput3.getEditableText().clear();
        codeInput4.getEditableText().clear();
    }

    /** Puts the cursor in the first box and brings up the keyboard. */
    public void focusInput() {
        // Always box 1, whatever the boxes hold, unlike focusNextEmptyField.
        codeInput1.requestFocus();
        DisplayUtils.showKeyboard(codeInput1);
    }
}
