/*
 * Adds a leading "・" to the text, both for text set from code and for text from a layout. Calls go
 * through the overridden two-argument setText, and setTextWithoutDot switches the mark off only
 * for its own call.
 */
package com.talrato.placey.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class DotPrefixTextView : AppTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var prefixDotEnabled = true

    init {
        // A layout's text was set by the superclass constructor while the flag was still false.
        if (text.isNotEmpty()) text = text
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(if (prefixDotEnabled) "・${text ?: ""}" else text, type)
    }

    fun setTextWithoutDot(text: CharSequence?) {
        prefixDotEnabled = false
        // The one-argument super.setText still goes through the override above, so the flag has to
        // be cleared before this call and restored after it.
        super.setText(text)
        prefixDotEnabled = true
    }
}
