package com.talrato.placey.ui.chat.holder

import android.view.View
import android.widget.TextView
import com.talrato.placey.R
import com.talrato.placey.model.chat.Chat
import com.talrato.placey.widget.AppRecyclerView

/**
 * A row of the chat room list (ChatRoomView): the intro row, the match message with its picture,
 * system notes, and the other user's and one's own messages. Each row's text sits in the
 * R.id.bubbleLayout that ChatRoomView pads.
 */
abstract class ChatMessageHolder(view: View) : AppRecyclerView.ItemViewHolder(view) {
    abstract fun bindChat(chat: Chat)

    protected fun showText(text: CharSequence?) {
        itemView.findViewById<TextView>(R.id.messageTextView)?.text = text
    }
}

/** The first row: the room's fixed introduction; nothing to bind. */
class IntroHolder(view: View) : ChatMessageHolder(view) {
    override fun bindChat(chat: Chat) {}
}

/** The match message under the matched picture. */
class ImageHolder(view: View) : ChatMessageHolder(view) {
    override fun bindChat(chat: Chat) = showText(chat.message)
}

class SystemHolder(view: View) : ChatMessageHolder(view) {
    override fun bindChat(chat: Chat) = showText(chat.message)
}

/** The other user's message, in its translation once one has been fetched. */
class OthersHolder(view: View) : ChatMessageHolder(view) {
    override fun bindChat(chat: Chat) = showText(if (chat.translated && chat.translatedMessage != null) chat.translatedMessage else chat.message)
}

class MineHolder(view: View) : ChatMessageHolder(view) {
    override fun bindChat(chat: Chat) = showText(chat.message)
}
