package com.talrato.placey.util

import android.text.StaticLayout
import android.widget.TextView

/** Lays text out as the given TextView would at a width, to count or cut its lines. */
object TextLayoutMeasurer {

    private fun layout(view: TextView, width: Int, text: CharSequence): StaticLayout {
        val available = (width - view.compoundPaddingLeft - view.compoundPaddingRight).coerceAtLeast(0)
        return StaticLayout.Builder.obtain(text, 0, text.length, view.paint, available)
            .setLineSpacing(view.lineSpacingExtra, view.lineSpacingMultiplier)
            .setIncludePad(view.includeFontPadding)
            .build()
    }

    /** Lines the text takes in the view at that width. */
    @JvmStatic
    fun measureLineCount(view: TextView, width: Int, text: CharSequence): Int = layout(view, width, text).lineCount

    /** Index in text where line number [line] (1-based) ends; 0 when the text has fewer lines. */
    @JvmStatic
    fun findLineEnd(view: TextView, width: Int, text: CharSequence, line: Int): Int {
        val layout = layout(view, width, text)
        if (line < 1 || line > layout.lineCount) return 0
        return layout.getLineEnd(line - 1)
    }
}
