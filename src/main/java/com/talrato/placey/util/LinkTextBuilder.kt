/*
 * Builds spanned text from a template and a URL list. build() walks the text left to right, copies
 * plain runs and each braced title without its braces, and puts a LinkSpan on the n-th title when
 * the list has an n-th URL. Setters return the builder so they chain before build().
 */
package com.talrato.placey.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.URLSpan
import com.google.common.base.Supplier
import com.talrato.app.function.Consumer

/**
 * Text in which each {title} is a link: the n-th braced title links to the n-th URL (braces dropped).
 */
class LinkTextBuilder private constructor(private val context: Context) {

    private var urls: Supplier<List<String>> = Supplier { emptyList<String>() }
    private var text: String = ""
    private var linkStyle: Consumer<TextPaint>? = null

    fun setUrls(urls: Supplier<List<String>>) = apply { this.urls = urls }

    fun setText(text: String) = apply { this.text = text }

    fun setLinkStyle(style: Consumer<TextPaint>) = apply { this.linkStyle = style }

    fun build(): CharSequence {
        // The supplier is read once per build, so it can give URLs known only then.
        val links = urls.get()
        val out = SpannableStringBuilder()
        var index = 0
        var pos = 0
        while (pos < text.length) {
            val open = text.indexOf('{', pos)
            val close = if (open >= 0) text.indexOf('}', open) else -1
            // Handles both no '{' left and a '{' with no '}': the rest is copied as is. E.g. "see
            // {a} and {b" gives "see a and {b".
            if (open < 0 || close < 0) {
                out.append(text, pos, text.length)
                break
            }
            out.append(text, pos, open)
            val start = out.length
            out.append(text, open + 1, close)
            // Titles past the end of the list lose their braces but get no link.
            val url = links.getOrNull(index++)
            if (url != null) out.setSpan(LinkSpan(url, linkStyle), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            pos = close + 1
        }
        return out
    }

    private class LinkSpan(url: String, private val style: Consumer<TextPaint>?) : URLSpan(url) {
        /**
         * The style runs after URLSpan's link color and underline, so it can override them.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            style?.accept(ds)
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): LinkTextBuilder = LinkTextBuilder(context)
    }
}
