/*
 * Supplies a new pair of text spans on each call: bold style plus a foreground color parsed from a
 * hex string.
 */
package com.talrato.placey.ui.avatar

import android.graphics.Color
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

private object FirstActivationText : () -> List<Any> {
    override fun invoke(): List<Any> = listOf(StyleSpan(Typeface.BOLD), ForegroundColorSpan(Color.parseColor("#f5a623")))
}
