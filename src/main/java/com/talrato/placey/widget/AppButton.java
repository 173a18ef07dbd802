/*
 * Button that runs its click listener through ClickLock and defaults to the platform borderless
 * button style.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.talrato.app.base.ClickLock;

public class AppButton extends AppCompatButton {
    public AppButton(Context context) {
        this(context, null);
    }

    public AppButton(Context context, AttributeSet attrs) {
        // The borderless style attribute is the default, so buttons inflated without a style get
        // that look.
        this(context, attrs, android.R.attr.borderlessButtonStyle);
    }

    public AppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // In edit mode no click listener is installed at all.
        if (isInEditMode()) {
            return;
        }

        // Clicks go through ClickLock.tryLock. Passing null still installs a wrapper, which then
        // does nothing.
        super.setOnClickListener(v -> {
            if (l != null) {
                ClickLock.tryLock(() -> l.onClick(v));
            }
        });
    }
}
