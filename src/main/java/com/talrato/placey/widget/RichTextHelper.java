/*
 * Turns a TextView's text into a SpannableString in which each match of the hashtag and user-tag
 * patterns becomes a bold, clickable span in the view's current text color, and sends clicks to
 * the one listener set on the helper. render either sets the text plainly or parses it and adds
 * spans; applySpan lays one more style over the text already shown. Each SpanStyle holds the
 * helper and reads its listener at click time, so a listener set after rendering still gets clicks
 * from spans made earlier.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talrato.placey.util.text.TagPatterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The rich text of RichTextView and RichTextAutoResizeEditText: hashtags
 * and user tags in the text become clickable spans that report (view, type, tag text) to the
 * OnTextClickListener; callers can lay their own styled spans over a range of the shown text.
 */
public class RichTextHelper {
    /**
     * These type codes reach the listener as its type argument, which SpanStyle stores as id.
     */
    public static final int TYPE_HASHTAG = 1;
    public static final int TYPE_USERTAG = 2;

    public interface OnTextClickListener {
        void onTextClick(View view, int type, String text);
    }

    /** A style laid over text[start, end) of the shown text. */
    public static class RichTextSpanBase {
        public final CharSequence text;
        public final CharacterStyle style;
        public final int start;
        public final int end;

        public RichTextSpanBase(CharSequence text, CharacterStyle style, int start, int end) {
            this.text = text;
            this.style = style;
            this.start = start;
            this.end = end;
        }
    }

    /** A clickable tag of a given type: a click reports (view, id, spanString) to the helper's listener. */
    public static class SpanStyle extends ClickableSpan {
        private final RichTextHelper helper;
        private final int id;
        private final String spanString;
        /**
         * A null color leaves the paint's own color, so the field is an Integer rather than an
         * int.
         */
        private Integer color;
        private boolean bold;
        private Typeface typeface;
        /**
         * A size of zero or less keeps the paint's text size.
         */
        private float textSize;

        public SpanStyle(RichTextHelper helper, int id, String spanString) {
            this.helper = helper;
            this.id = id;
            this.spanString = spanString;
        }

        public void setColor(int color) { this.color = color; }

        public void setBold(boolean bold) { this.bold = bold; }

        public void setTypeface(Typeface typeface) { this.typeface = typeface; }

        public void setTextSize(float textSize) { this.textSize = textSize; }

        @Override
        public void onClick(View widget) {
            if (helper.listener != null) helper.listener.onTextClick(widget, id, spanString);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            if (color != null) paint.setColor(color);
            // ClickableSpan underlines by default, and tags here are always drawn without an
            // underline.
            paint.setUnderlineText(false);
            if (typeface != null) paint.setTypeface(typeface);
            if (bold) paint.setFakeBoldText(true);
            if (textSize > 0) paint.setTextSize(textSize);
        }
    }

    /**
     * This stays -1 when the layout gives no shadowColor attribute.
     */
    public int shadowColor = -1;
    private OnTextClickListener listener;
    private boolean roundedBackgroundFirstLineOnly;

    public RichTextHelper(Context context, AttributeSet attrs, TextView view) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.shadowColor});
            // Index 0 is the only entry of the one-attribute array requested above.
            if (a.hasValue(0)) shadowColor = a.getColor(0, -1);
            a.recycle();
        }
    }

    public void setOnTextClickListener(OnTextClickListener listener) {
        this.listener = listener;
    }

    public void setRoundedBackgroundForFirstLineOnly(boolean firstLineOnly) {
        roundedBackgroundFirstLineOnly = firstLineOnly;
    }

    /** The spans found in text: its hashtags and user tags, each a SpanStyle of its type. */
    protected List<RichTextSpanBase> parseSpans(TextView textView, CharSequence text) {
        List<RichTextSpanBase> spans = new ArrayList<>();
        // All hashtag spans are added before the user-tag spans, and a range matched by both
        // patterns gets two spans.
        addTags(spans, text, TagPatterns.HASHTAG_PATTERN.matcher(text), TYPE_HASHTAG, textView);
        addTags(spans, text, TagPatterns.USERTAG_PATTERN.matcher(text), TYPE_USERTAG, textView);
        return spans;
    }

    private void addTags(List<RichTextSpanBase> spans, CharSequence text, Matcher m, int type, TextView textView) {
        while (m.find()) {
            SpanStyle style = new SpanStyle(this, type, m.group());
            // The color is taken at parse time, so a later change of the text color does not reach
            // spans that already exist.
            style.setColor(textView.getCurrentTextColor());
            style.setBold(true);
            spans.add(new RichTextSpanBase(m.group(), style, m.start(), m.end()));
        }
    }

    public void render(TextView view, CharSequence text, boolean parse) {
        // A null text is shown as empty and yields no spans.
        if (text == null) text = "";
        if (!parse) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        List<RichTextSpanBase> spans = parseSpans(view, text);
        for (RichTextSpanBase span : spans) {
            spannable.setSpan(span.style, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Taps reach a ClickableSpan only through LinkMovementMethod, so it is set here whenever
        // at least one tag was found.
        if (!spans.isEmpty()) view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spannable);
    }

    /** Lays span's style over its range of the text now shown (a range past the end is ignored). */
    public void applySpan(TextView view, RichTextSpanBase span) {
        CharSequence shown = view.getText();
        // Invalid ranges are dropped rather than thrown on; for example, with 10 characters shown,
        // a span of 8..12 is ignored.
        if (span.style == null || span.start < 0 || span.end > shown.length() || span.start > span.end) return;
        // The copy keeps the spans already on the shown text, so earlier tags and styles stay
        // under the new one.
        SpannableString spannable = new SpannableString(shown);
        spannable.setSpan(span.style, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (span.style instanceof ClickableSpan) view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spannable);
    }

    public void setSpan(TextView view, RichTextSpanBase span) {
        // Same as applySpan.
        applySpan(view, span);
    }
}
