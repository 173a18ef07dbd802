/*
 * Rich text view whose init swaps in PlainTextHelper, so parseSpans yields nothing and the text
 * appears without rich formatting.
 */
package com.talrato.placey.ui.post.view.commentview

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.talrato.placey.widget.RichTextHelper

class RichTextView(context: Context, attrs: AttributeSet) : com.talrato.placey.widget.RichTextView(context, attrs) {
    /**
     * Kotlin runs this block after the base constructor, so this assignment replaces any helper
     * set there.
     */
    init {
        textHelper = PlainTextHelper(context, attrs, this)
    }

    // Helper that produces no spans, so the text is shown as is
    class PlainTextHelper(context: Context, attrs: AttributeSet, view: TextView) : RichTextHelper(context, attrs, view) {
        override fun parseSpans(textView: TextView,
                                text: CharSequence): List<RichTextHelper.RichTextSpanBase> {
            return emptyList()
        }
    }
}
