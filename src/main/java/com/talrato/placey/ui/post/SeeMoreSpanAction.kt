/*
 * Builds a tagged clickable span over newText in the view's current text color and stores it in
 * the shared span ref. It then sets a styled span covering all of newText, so newText must hold a
 * String.
 */
package com.talrato.placey.ui.post

import android.text.style.ClickableSpan
import com.talrato.placey.widget.RichTextView
import kotlin.jvm.internal.Ref

class SeeMoreSpanAction(
    private val targetTextView: RichTextView,
    private val span: Ref.ObjectRef<Any?>,
    private val newText: Ref.ObjectRef<Any?>
) : () -> Unit {
    override operator fun invoke() {
        targetTextView.apply {
            span.element = RichTextView.TaggedSpan(targetTextView, 4, newText.element as String).apply {
                setColor(targetTextView.currentTextColor)
            }

            setSpan(RichTextView.StyledSpan(newText.element as String, span.element as ClickableSpan, 0, (newText.element as String).length))
        }
    }
}
