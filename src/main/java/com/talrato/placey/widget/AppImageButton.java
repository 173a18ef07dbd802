package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.talrato.app.base.ClickLock;

public class AppImageButton extends AppCompatImageButton {
    public AppImageButton(Context context) {
        super(context);
    }

    public AppImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // In the layout editor no listener is installed.
        if (isInEditMode()) {
            return;
        }

        // Clicks run through ClickLock.tryLock and always report this button as the clicked view. A
        // null listener installs a wrapper that does nothing.
        super.setOnClickListener(v -> {
            if (l != null) {
                ClickLock.tryLock(() -> l.onClick(AppImageButton.this));
            }
        });
    }
}
