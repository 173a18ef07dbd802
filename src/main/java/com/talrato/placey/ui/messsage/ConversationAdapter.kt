package com.talrato.placey.ui.messsage

import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.talrato.placey.R
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.user.User
import com.talrato.placey.widget.AppRecyclerView
import com.talrato.placey.widget.UserIconView

/**
 * The conversation list of ConversationPage (and, through MessageRequestAdapter, of
 * MessageRequestsPage): one row per conversation with the user's icon and name, the last message,
 * its time and an unread marker; an optional header view (the message-requests entry) sits above
 * the rows. Row taps open the conversation, icon taps the profile, long presses ask to delete.
 */
open class ConversationAdapter(fragment: Fragment, objects: MutableList<Conversation>) :
    AppRecyclerView.ObjectListAdapter<Conversation, AppRecyclerView.ItemViewHolder>(fragment, objects) {

    interface OnItemActionListener {
        fun onProfileClick(user: User)
        fun onOpenConversation(conv: Conversation)
        fun onDeleteConversation(conv: Conversation)
    }

    open class ViewHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
        fun getIconView(): UserIconView = itemView.findViewById(R.id.userIconView)
    }

    private var actionListener: OnItemActionListener? = null
    private var headerView: View? = null

    fun setActionListener(listener: OnItemActionListener) {
        actionListener = listener
    }

    /** Shows the view above the rows, or removes the header for null. */
    fun setHeaderView(view: View?) {
        if (headerView === view) return
        headerView = view
        notifyDataSetChanged()
    }

    private val headerCount get() = if (headerView != null) 1 else 0

    override fun getItemCount(): Int = super.getItemCount() + headerCount

    override fun getItemViewType(position: Int): Int = if (position < headerCount) TYPE_HEADER else TYPE_CONVERSATION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppRecyclerView.ItemViewHolder {
        if (viewType == TYPE_HEADER) {
            headerView!!.let { (it.parent as? ViewGroup)?.removeView(it) }
            return AppRecyclerView.ItemViewHolder(headerView!!)
        }
        return ViewHolder(inflateView(parent, R.layout.conversation_view)).apply {
            setOnItemClickListener { _, position -> getItem(position - headerCount)?.let { actionListener?.onOpenConversation(it) } }
            setOnItemLongClickListener { _, position ->
                getItem(position - headerCount)?.let { actionListener?.onDeleteConversation(it) }
                true
            }
            getIconView().setOnClickListener { v -> (v.tag as? User)?.let { actionListener?.onProfileClick(it) } }
        }
    }

    override fun onBindViewHolder(holder: AppRecyclerView.ItemViewHolder, pos: Int) {
        if (getItemViewType(pos) == TYPE_HEADER) return
        super.onBindViewHolder(holder, pos - headerCount)
        bindConversation(holder, getItem(pos - headerCount))
    }

    /** Fills a row: icon (tagged with its user), name, last message, its time and the unread marker. */
    fun bindConversation(holder: AppRecyclerView.ItemViewHolder, conversation: Conversation) {
        holder.itemView.apply {
            findViewById<UserIconView>(R.id.userIconView).apply {
                setUser(conversation.user)
                tag = conversation.user
            }
            findViewById<TextView>(R.id.nameTextView).text = conversation.user.uid
            findViewById<TextView>(R.id.messageTextView).text = conversation.lastMessage.text
            findViewById<TextView>(R.id.timeTextView).text =
                if (conversation.lastMessage.createdAt > 0) DateUtils.getRelativeTimeSpanString(conversation.lastMessage.createdAt) else ""
            findViewById<View>(R.id.newMessageAlertView).visibility = if (conversation.isNew) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val TYPE_CONVERSATION = 0
        const val TYPE_HEADER = 1
    }
}
