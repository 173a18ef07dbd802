/*
 * An auto-resizing EditText that hands rich-text spans, text clicks and rounded backgrounds to a
 * RichTextHelper built from its attributes. It can also be told to ignore scrollTo requests.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RichTextAutoResizeEditText extends AutoResizeEditText {

    private boolean scrollEnabled = true;
    private RichTextHelper helper = null;

    public RichTextAutoResizeEditText(Context context) {
        this(context, null);
    }

    public RichTextAutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper is created after super returns, so it is null until the superclass
        // constructor has finished.
        helper = new RichTextHelper(context, attrs, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A value of 0 makes the selection highlight transparent.
        setHighlightColor(0);
        // A value of -1 means no shadow colour was set. Otherwise the existing radius and offsets
        // are kept and only the shadow colour is replaced.
        if (helper.shadowColor != -1) {
            setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), helper.shadowColor);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // While scrolling is disabled, every scrollTo call on this view is ignored, including the
        // view's own.
        if (scrollEnabled) {
            super.scrollTo(x, y);
        }
    }

    public void setRoundedBackgroundForFirstLineOnly(boolean firstLine) {
        helper.setRoundedBackgroundForFirstLineOnly(firstLine);
    }

    public void setOnTextClickListener(RichTextHelper.OnTextClickListener listener) {
        helper.setOnTextClickListener(listener);
    }

    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    public void setSpan(RichTextSpan span) {
        helper.setSpan(this, span);
    }

    public static class RichTextSpan extends RichTextHelper.RichTextSpanBase {

        protected RichTextSpan() {
            super(null, null, 0, 0);
        }
    }
}
