/*
 * Renders a legal sentence from the ptv_c_legalText attribute in which braced segments such as
 * "{X}" become bold and, where a URL resource is mapped to them, clickable. onFinishInflate picks
 * a list of URL string ids by comparing the sentence with known legal strings and pairs the n-th
 * braced segment with the n-th entry. It then strips the braces and sets bold and UrlClickableSpan
 * spans on the result. Tapping a link opens BrowserActivity through the span's weakly held
 * context. The constructors only read attributes, so the text is built after inflation finishes.
 */
package com.talrato.placey.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.talrato.placey.R;
import com.talrato.placey.ui.common.BrowserActivity;
import com.talrato.placey.util.DisplayUtils;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PolicyTextView extends AppCompatTextView {

    private ColorStateList textColors;
    private int linkColor;
    /**
     * A value of -1 means links keep the paint's own text size.
     */
    private int linkTextSize = -1;
    private String legalText;

    public PolicyTextView(Context context) {
        super(context);
    }

    public PolicyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public PolicyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes;
        if (attrs != null) {
            attributes = context.obtainStyledAttributes(attrs, R.styleable.PolicyTextView);
            if (attributes.hasValue(R.styleable.PolicyTextView_ptv_c_legalText)) {
                legalText = attributes.getString(R.styleable.PolicyTextView_ptv_c_legalText);
            }
            if (attributes.hasValue(R.styleable.PolicyTextView_ptv_a_textColor)) {
                textColors = attributes.getColorStateList(R.styleable.PolicyTextView_ptv_a_textColor);
            }
            if (attributes.hasValue(R.styleable.PolicyTextView_ptv_b_linkColor)) {
                try {
                    // If reading the attribute throws, the colour falls back to the purple colour
                    // resource. Without the attribute, linkColor stays 0.
                    linkColor = attributes.getColor(R.styleable.PolicyTextView_ptv_b_linkColor, ContextCompat.getColor(context, R.color.purple));
                } catch (Exception e) {
                    linkColor = ContextCompat.getColor(context, R.color.purple);
                }
            }
            if (attributes.hasValue(R.styleable.PolicyTextView_ptv_d_linkTextSize)) {
                // getDimension returns pixels as a float, and the cast truncates them.
                linkTextSize = (int)attributes.getDimension(R.styleable.PolicyTextView_ptv_d_linkTextSize, -1);
            }
            attributes.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This work is skipped in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        // The text appearance is applied first so that a ptv_a_textColor value overrides its
        // colour.
        setTextAppearance(getContext(), R.style.TextAppearance_Hint);
        if (textColors != null) {
            setTextColor(textColors);
        }
        // Entry n is the string id of the URL for the n-th braced segment, and 0 means bold with
        // no link. This default list is used when legalText matches none of the strings below.
        List<Integer> links = Arrays.asList(0, R.string.url_user_tos, R.string.url_privacy_policy);
        if (legalText.equals(getContext().getResources().getString(R.string.legal_by_clicking_start)) ||
                legalText.equals(getContext().getResources().getString(R.string.legal_by_clicking_start)) ||
                legalText.equals(getContext().getResources().getString(R.string.legal_by_clicking_post))) {
            links = Arrays.asList(R.string.url_user_tos, R.string.url_privacy_policy);
        } else if (legalText.equals(getContext().getResources().getString(R.string.by_logging_in_you_agree))) {
            links = Arrays.asList(0, 0, R.string.url_user_tos, R.string.url_privacy_policy);
        } else if (legalText.equals(getContext().getResources().getString(R.string.by_upgrade_account_policy))) {
            links = Arrays.asList(R.string.url_biz_tos);
        }

        String text = legalText;

        List<Pair<String, Integer>> bolds = Lists.newArrayList();
        int s = 0;
        // Each pass drops everything up to and including the next "{", then takes the text up to
        // the next "}" as a segment. Example: "a {X} b {Y}" yields "X" and then "Y", which pair
        // with links entries 0 and 1. A "{" with no closing brace adds nothing, and the loop ends
        // when no "{" is left.
        for (; ; ) {
            s = text.indexOf("{");
            if (s == -1) break;
            text = text.substring(s + 1);
            int e = text.indexOf("}");
            if (e >= 0) {
                bolds.add(new Pair<>(text.substring(0, e), links.get(bolds.size())));
                text = text.substring(e + 1);
            }
        }
        String strippedText = legalText.replaceAll("[{}]", "");

        SpannableStringBuilder builder = new SpannableStringBuilder(strippedText);
        for (Pair<String, Integer> b : bolds) {
            // The spans go at the first occurrence of the segment's text in the brace-free string.
            int startIndexOfLink = strippedText.indexOf(b.first);
            int endIndexOfLink = startIndexOfLink + b.first.length();

            // The span receives the string behind the mapped resource id together with the segment
            // text.
            if (b.second != 0) {
                builder.setSpan( new UrlClickableSpan(getContext(), getContext().getString(b.second), b.first, linkColor, linkTextSize),
                                 startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            builder.setSpan(boldSpan, startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
        // Without LinkMovementMethod, taps on the ClickableSpan are not delivered.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class UrlClickableSpan extends ClickableSpan {

        private final String url;
        private final String title;
        /**
         * The reference is weak so the span, which the text holds, does not keep the Context
         * alive. A tap after the Context is collected does nothing.
         */
        private final WeakReference<Context> contextRef;
        private final int color;
        private final int textSize;

        public UrlClickableSpan(Context context, String title, String url, int color, int textSize) {
            this.contextRef = new WeakReference<>(context);
            this.title = title;
            this.url = url;
            this.color = color;
            this.textSize = textSize;
        }

        @Override
        public void onClick(View view) {
            Context context = contextRef.get();
            if (context != null) {
                BrowserActivity.launch(DisplayUtils.getActivity(context), title, url);
            }
        }

        /**
         * Links are drawn in the configured colour without an underline, and at linkTextSize when
         * it is not -1.
         */
        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(color);
            paint.setUnderlineText(false);
            if (textSize != -1) {
                paint.setTextSize(textSize);
            }
        }
    }
}
