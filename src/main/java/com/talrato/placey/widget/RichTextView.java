/*
 * A text view whose constructor creates a RichTextHelper, to which rendering, click listeners,
 * rounded-background options and span application are all handed. Scrolling can be switched off
 * through a flag that scrollTo checks.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RichTextView extends AppCompatTextView {
	private boolean scrollEnabled = true;
	/**
	 * Created in the two-argument constructor, which the one-argument constructor also reaches
	 * with null attrs, so every delegating method finds it set.
	 */
	protected RichTextHelper textHelper;

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
		textHelper = new RichTextHelper(context, attrs, this);
    }
    
    public RichTextView(Context context) {
        this(context, null);
    }
    
    public void setRichText(CharSequence text) {
		renderRichText(text, true);
    }
    
    /**
     * setRichText always passes true for parse; call this directly to control that flag.
     */
    public void renderRichText(CharSequence text, boolean parse) {
		textHelper.render(this, text, parse);
    }
    
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// A highlight color of 0 is fully transparent, so selected or pressed text gets no
		// highlight tint.
		setHighlightColor(0);
		// -1 means no shadow color was configured
		if (textHelper.shadowColor != -1)
			setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), textHelper.shadowColor);
	}
    
    @Override
	public void scrollTo(int x, int y) {
    	// When disabled, scroll requests are dropped, so the text keeps its current scroll offset.
    	if (scrollEnabled)
        super.scrollTo(x, y);
    }
    
    public void setOnTextClickListener(RichTextHelper.OnTextClickListener l) {
		textHelper.setOnTextClickListener(l);
    }
    
    public void setRoundedBackgroundForFirstLineOnly(boolean firstLineOnly) {
		textHelper.setRoundedBackgroundForFirstLineOnly(firstLineOnly);
    }
    
    public void setScrollEnable(boolean enabled) {
    	this.scrollEnabled = enabled;
    }
    
    public void setSpan(StyledSpan span) {
		textHelper.applySpan(this, span);
    }

    public static class StyledSpan extends RichTextHelper.RichTextSpanBase {
		public StyledSpan(CharSequence text, CharacterStyle style, int start, int end) {
			super(text, style, start, end);
		}
	}

    public static class TaggedSpan extends RichTextHelper.SpanStyle {
		/**
		 * Binds the span to the given view's helper, so that view must already be constructed.
		 */
		public TaggedSpan(RichTextView textView, int id, String spanString) {
			super(textView.textHelper, id, spanString);
		}
	}
}
