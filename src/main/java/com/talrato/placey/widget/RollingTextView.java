/*
 * A frame layout holding two stacked text views that animates a text change by sliding the changed
 * text up from below over 300 ms. When the animation ends, the full value is written to the main
 * view. Binding happens in onFinishInflate, so setText works only after inflation. When the old
 * and new values have equal length, only the part from the first differing character onward rolls
 * in.
 */
package com.talrato.placey.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrato.placey.R;

public class RollingTextView extends FrameLayout {

    public RollingTextView(Context context) {
        super(context);
    }

    public RollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @BindView(R.id.rolling_textview_value) TextView mValue;
    @BindView(R.id.rolling_textview_new) TextView mNewValue;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflation must come before binding, because the bound ids are looked up among these
        // inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.rolling_textview, this);
        ButterKnife.bind(this);
    }

    public void setText(String newValue) {
        CharSequence oldValue = mValue.getText();
        // With no previous text there is nothing to roll from, so the value is set at once without
        // animation.
        if (TextUtils.isEmpty(oldValue)) {
            mValue.setText(newValue);
        }
        else {
            String changedValue = newValue;

            // Example: old "1234" and new "1299" first differ at index 2, so "99" rolls in. Values
            // of different lengths, or identical values, animate the whole new string.
            if (oldValue.length() == newValue.length()) {
                char[] newChars = newValue.toCharArray();
                char[] oldChars = new char[oldValue.length()];
                TextUtils.getChars(oldValue, 0, oldValue.length(), oldChars, 0);

                for (int i = 0; i < oldValue.length(); i++) {
                    if (newChars[i] != oldChars[i]) {
                        changedValue = newValue.substring(i, newValue.length());
                        break;
                    }
                }
            }

            mNewValue.setText(changedValue);
            // Starts one full view height below its resting place and slides up to offset 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mNewValue, "translationY", getHeight(), 0).setDuration(300);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { mNewValue.setVisibility(VISIBLE); }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The new value is committed only here, after the rolling text has reached its
                    // final position.
                    mValue.setText(newValue);
                    mNewValue.setText("");
                    mNewValue.setVisibility(INVISIBLE);
                }
                @Override public void onAnimationCancel(Animator animation) { }
                @Override public void onAnimationRepeat(Animator animation) { }
            });
            animator.start();
        }
    }
}
