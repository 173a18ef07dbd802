/*
 * getItemViewType sorts each DomainMessage into one of three row kinds, and onCreateViewHolder
 * inflates the layout for that kind. onBindViewHolder hands the message to the holder's own
 * onBindViewHolder. TextMessageOtherViewHolder fills the other user's rows,
 * SystemMessageViewHolder fills the notes after the adapter has set their text, and MineViewHolder
 * fills one's own rows.
 */
package com.talrato.placey.ui.messsage

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.ui.messsage.vh.BaseMessageViewHolder
import com.talrato.placey.ui.messsage.vh.SystemMessageViewHolder
import com.talrato.placey.ui.messsage.vh.TextMessageOtherViewHolder
import com.talrato.placey.widget.AppRecyclerView

/**
 * MessagePage's list, newest first: the other user's texts, one's own texts (a failed one opens
 * MessagePage.showMessageActions on a tap, for resend/delete), and date labels and other notes.
 */
class MessageAdapter(fragment: Fragment, items: MutableList<DomainMessage>) :
    AppRecyclerView.ObjectListAdapter<DomainMessage, BaseMessageViewHolder>(fragment, items) {

    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        return when {
            // Any type other than TEXT becomes a system row whatever isSent says; only texts are
            // split by isSent into mine and other.
            DomainMessage.Type.TEXT != message.type -> TYPE_SYSTEM
            message.isSent -> TYPE_MINE
            else -> TYPE_OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder = when (viewType) {
        TYPE_MINE -> MineViewHolder(inflateView(parent, R.layout.message_mine_item))
        TYPE_OTHER -> TextMessageOtherViewHolder(inflateView(parent, R.layout.message_other_item))
        else -> SystemMessageViewHolder(inflateView(parent, R.layout.message_system_item))
    }

    override fun onBindViewHolder(holder: BaseMessageViewHolder, pos: Int) {
        super.onBindViewHolder(holder, pos)
        val message = getItem(pos)
        // The adapter writes a system row's text itself before the holder binds the message.
        if (holder is SystemMessageViewHolder) holder.itemView.findViewById<TextView>(R.id.textView).text = message.text
        holder.onBindViewHolder(message)
    }

    /** One's own text; a failed send shows the retry state and opens the resend/delete menu. */
    private inner class MineViewHolder(view: View) : BaseMessageViewHolder(view) {
        override fun onBindViewHolder(message: DomainMessage) {
            itemView.findViewById<TextView>(R.id.contentTextView).text = message.text
            val failed = message.sendState == DomainMessage.SendState.FAILED
            itemView.findViewById<View>(R.id.failedImageView).visibility = if (failed) View.VISIBLE else View.GONE
            // The listener is set on every bind and cleared for messages that did not fail,
            // because a recycled row could otherwise keep the click action of an earlier failed
            // message.
            itemView.setOnClickListener(if (failed) View.OnClickListener { (getFragment<Fragment>() as? MessagePage)?.showMessageActions(message) } else null)
        }
    }

    /**
     * These values tie getItemViewType to onCreateViewHolder; any value other than the first two
     * falls through to the system layout.
     */
    companion object {
        const val TYPE_OTHER = 0
        const val TYPE_MINE = 1
        const val TYPE_SYSTEM = 2
    }
}
