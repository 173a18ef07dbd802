/*
 * Holds a system message row. Binding leaves the view unchanged, and its text view is looked up
 * lazily, only on first access.
 */
package com.talrato.placey.ui.messsage.vh

import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.message.DomainMessage

class SystemMessageViewHolder(view: View) : BaseMessageViewHolder(view) {
    private val timestampTextView by lazy { itemView.findViewById<TextView>(R.id.textView) }

    override fun onBindViewHolder(message: DomainMessage) {
    }
}
