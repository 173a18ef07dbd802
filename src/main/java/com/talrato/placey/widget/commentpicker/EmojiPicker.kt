/*
 * Shows eight fixed emoji text views from the emoji_picker layout. Each one the default font
 * cannot draw is hidden, and taps on the rest go to a single callback. The check runs once, in
 * onFinishInflate, so it only happens when the view is inflated. The callback is read at click
 * time, so it can be set before or after inflation.
 */
package com.talrato.placey.widget.commentpicker

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.PaintCompat
import com.talrato.placey.R

class EmojiPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private val TAG = EmojiPicker::class.java.simpleName
    }

    /**
     * Starts as a no-op, and setting null makes taps do nothing.
     */
    private var onItemClickCallback: ((String) -> Unit)? = { }

    fun setOnEmojiClickCallback(callback: ((String) -> Unit)?) {
        onItemClickCallback = callback
    }

    private fun isSupportedEmoji(emoji: String): Boolean {
        // A fresh default Paint is used, so support is judged against the default typeface rather
        // than the TextView's own font.
        return PaintCompat.hasGlyph(Paint(), emoji)
    }

    private fun setAndCheckEmoji(textView: TextView)
    {
        if(isSupportedEmoji(textView.text.toString()))
        {
            textView.visibility = View.VISIBLE
            textView.setOnClickListener {
                // The text is read again when the tap happens, not captured when the listener is
                // set.
                onItemClickCallback?.invoke(textView.text.toString())
            }
        }
        else
        {
            textView.visibility = View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are added here rather than in init, so the lookups below depend on this
        // inflation. A missing id fails at the !! assertion.
        FrameLayout.inflate(context, R.layout.emoji_picker, this)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji1)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji2)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji3)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji4)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji5)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji6)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji7)!!)

        setAndCheckEmoji(findViewById<TextView>(R.id.emoji8)!!)
    }
}
