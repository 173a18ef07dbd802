package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.talrato.app.base.ClickLock;

public class AppImageView extends AppCompatImageView {
    public AppImageView(Context context) {
        super(context);
    }

    public AppImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // Clicks run through ClickLock.tryLock and report this view. Unlike the button classes, the
        // wrapper is installed in edit mode too.
        super.setOnClickListener(v -> {
            if (l != null) {
                ClickLock.tryLock(() -> l.onClick(AppImageView.this));
            }
        });
    }
}
