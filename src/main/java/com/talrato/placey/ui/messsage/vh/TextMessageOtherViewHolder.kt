/*
 * Binds a text message from another user. The sender's uid becomes the name. The message text is
 * shown with at most one clickable span, over the first match of its hyperlink text. The sender's
 * headshot is loaded into the thumbnail, which is tagged with the sender. A span click notifies
 * the optional listener, records an event through EventApi2 with the sender's id, link server key
 * and message time, and logs an analytics event.
 */
package com.talrato.placey.ui.messsage.vh

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.model.user.User
import com.talrato.placey.util.Analytics
import com.talrato.placey.util.UserUtils
import com.talrato.placey.widget.CircleImageView
import com.talrato.sdk.api.EventApi2

/**
 * This will display a text from others
 */
class TextMessageOtherViewHolder(view: View) : BaseMessageViewHolder(view) {
    /**
     * When null, link clicks still record and log but notify no one.
     */
    var listener: OnHyperLinkClickListener? = null

    override fun onBindViewHolder(message: DomainMessage) {
        val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = message.sender.uid

        val spannableString = SpannableString(message.text)
        Logger.log("TextMessageOtherViewHolder", "message:" + message + " message.hyperlink:" + message.hyperlink)
        val hyperLink: DomainMessage.HyperLink? = message.hyperlink
        // An empty link text is skipped, since indexOf("") returns 0 and would give a zero-length
        // span.
        if (hyperLink != null && hyperLink.text.length > 0) {
            // For example, text "see FAQ or FAQ" with link "FAQ" gives pos 4, so the span covers
            // characters 4 to 7.
            val pos = message.text.indexOf(hyperLink.text)
            if (pos >= 0) {
                val span = BaseMessageViewHolder.HyperLinkSpan(hyperLink.text) {
                    listener?.onHyperLinkClick(hyperLink)
                    Logger.log("TextMessageOtherViewHolder", "addRecord server_key:" + hyperLink.server_key + " href:" + hyperLink.href)
                    EventApi2.addRecord((message.sender as User).id, hyperLink.server_key,
                        null, null, null, null, null, null, null, null, null, null, null, message.createdAt)
                    Analytics.logEvent(hyperLink.server_key + "_Link")
                }
                // Falls back to black when the view has no context.
                span.setColor(itemView.context?.resources?.getColor(R.color.secondary_p1) ?: Color.BLACK)
                spannableString.setSpan(
                    span,
                    pos,
                    pos + hyperLink.text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        val contentTextView = itemView.findViewById<TextView>(R.id.contentTextView)
        contentTextView.text = spannableString

        UserUtils.loadHeadshot(context, message.sender,
            itemView.findViewById<CircleImageView>(R.id.thumbnailImageView))
        itemView.findViewById<CircleImageView>(R.id.thumbnailImageView).tag = message.sender
    }


    interface OnHyperLinkClickListener {
        fun onHyperLinkClick(hyperLink: DomainMessage.HyperLink?)
    }
}
