/*
 * Turns a string resource into spanned text. build() reads the text and both suppliers, copies
 * plain runs, drops each pair of braces and spans the part between them. Setters chain. setText
 * must name a resource before build().
 */
package com.talrato.placey.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * A string resource whose brace-marked parts ("read {the terms} and {the policy}") become links:
 * the braces are dropped, the n-th marked part links to the n-th URL
 * resource (0: no link), and every marked part also gets the extra spans.
 */
public final class SpannableTextBuilder {

    private final Context context;
    private int textRes;
    /**
     * Both suppliers default to empty lists, so with neither set build() only strips the braces.
     */
    private Function0<List<Integer>> linkUrls = Collections::emptyList;
    private Function0<List<Object>> spans = Collections::emptyList;

    private SpannableTextBuilder(Context context) {
        this.context = context;
    }

    public static SpannableTextBuilder from(Context context) {
        return new SpannableTextBuilder(context);
    }

    public SpannableTextBuilder setText(int resId) {
        textRes = resId;
        return this;
    }

    public SpannableTextBuilder setLinkUrls(Function0<List<Integer>> urls) {
        linkUrls = urls;
        return this;
    }

    public SpannableTextBuilder setSpans(Function0<List<Object>> spans) {
        this.spans = spans;
        return this;
    }

    public CharSequence build() {
        String text = context.getString(textRes);
        List<Integer> urls = linkUrls.invoke();
        SpannableStringBuilder out = new SpannableStringBuilder();
        int part = 0, from = 0;
        while (true) {
            int open = text.indexOf('{', from);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            // Covers both no '{' left and a '{' with no '}': the rest, with any lone brace, is
            // copied unchanged.
            if (close < 0) {
                out.append(text, from, text.length());
                return out;
            }
            out.append(text, from, open);
            int start = out.length();
            out.append(text, open + 1, close);
            int end = out.length();
            // E.g. urls [R.string.a, 0] with "read {the terms} and {the policy}": only "the terms"
            // links, to R.string.a's text. Parts past the list also get 0.
            int url = part < urls.size() ? urls.get(part) : 0;
            if (url != 0)
                out.setSpan(new URLSpan(context.getString(url)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Invoked once per part. A CharacterStyle is wrapped because setting one span object
            // again only moves it, so wrapping lets one style cover every part.
            for (Object span : spans.invoke())
                out.setSpan(span instanceof CharacterStyle ? CharacterStyle.wrap((CharacterStyle) span) : span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            part++;
            from = close + 1;
        }
    }
}
