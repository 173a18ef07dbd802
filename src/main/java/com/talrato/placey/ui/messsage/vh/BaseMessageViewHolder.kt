package com.talrato.placey.ui.messsage.vh

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.widget.AppRecyclerView

/**
 * A row of MessagePage's list, bound to one DomainMessage.
 */
abstract class BaseMessageViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
    abstract fun onBindViewHolder(message: DomainMessage)

    /** A link inside a message's text: drawn in its colour, underlined, and calls onClick. */
    class HyperLinkSpan(val text: String, private val onClick: () -> Unit) : ClickableSpan() {
        private var color: Int? = null

        fun setColor(color: Int) {
            this.color = color
        }

        override fun onClick(widget: View) = onClick()

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            color?.let { ds.color = it }
        }
    }
}
