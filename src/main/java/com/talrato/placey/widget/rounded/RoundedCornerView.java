package com.talrato.placey.widget.rounded;

import android.view.View;

/** A view whose corners (or a child's) are clipped to a radius through RoundedCornerHelper. */
public interface RoundedCornerView {
    void applyRoundedCorners(View view, int cornerRadius);
}
