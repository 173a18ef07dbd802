package com.talrato.placey.service.core

import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.model.message.MessageRequestStatus
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.MessageApi
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Direct messages: the conversation list kept from the last fetch, the conversation on screen,
 * sending and reading messages, accepting/deleting requested conversations, and when the user
 * last opened the messages (for the unread dot).
 */
class MessageManager(managers: ServiceRegistry) : BaseManager(managers) {

    private val conversations = CopyOnWriteArrayList<Conversation>()

    /** Per conversation, the newest time of the messages the server sent: fetchMessages' cursor. */
    private val fetchedUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** The conversation on screen; its new messages count as read. */
    @Volatile
    var activeConversation: Conversation? = null

    var requestStatus = MessageRequestStatus()
        private set

    fun listConversations(): List<Conversation> = ArrayList(conversations)

    /** Loads the conversations and keeps them. */
    fun fetchConversations(): ApiCallback<List<Conversation>> =
        MessageApi.getConversations().then(object : ApiCallback<List<Conversation>>() {
            override fun onCompleted(v: List<Conversation>) {
                conversations.clear()
                conversations.addAll(v)
                complete(v)
            }
        })

    fun deleteConversation(conversation: Conversation): ApiCallback<Boolean> =
        MessageApi.deleteConversation(conversation.id).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(v: Boolean) {
                if (v) conversations.removeAll { it.id == conversation.id }
                complete(v)
            }
        })

    /** "accept" or "delete" requested conversations; [callback] gets whether the server agreed. */
    fun updateConversations(list: List<Conversation>, action: String, callback: (Boolean) -> Unit) {
        MessageApi.updateConversations(list.map { it.id }, action).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(v: Boolean) {
                if (v && action == "delete") conversations.removeAll { c -> list.any { it.id == c.id } }
                callback(v)
            }

            override fun onError(e: com.talrato.sdk.ResponseException) = callback(false)
        })
    }

    fun sendMessage(conversation: Conversation, message: DomainMessage): ApiCallback<DomainMessage> =
        MessageApi.sendMessage(conversation.id, message).then(object : ApiCallback<DomainMessage>() {
            override fun onCompleted(v: DomainMessage) {
                message.sendState = DomainMessage.SendState.SUCCESS
                complete(v)
            }

            override fun onError(e: com.talrato.sdk.ResponseException) {
                message.sendState = DomainMessage.SendState.FAILED
                error(e)
            }
        })

    /**
     * Messages newer than the newest one the server has sent for the conversation. A message kept
     * by updateLatestMessage carries this device's time, so it is no cursor.
     */
    fun fetchMessages(conversationId: String): ApiCallback<List<DomainMessage>> {
        val since = fetchedUntil[conversationId] ?: conversations.find { it.id == conversationId }?.lastMessage?.createdAt ?: 0L
        return keepNewest(conversationId, MessageApi.getMessages(conversationId, since))
    }

    /** All messages of the conversation again. */
    fun refreshMessages(conversationId: String): ApiCallback<List<DomainMessage>> = keepNewest(conversationId, MessageApi.getMessages(conversationId, 0L))

    private fun keepNewest(conversationId: String, call: ApiCallback<List<DomainMessage>>): ApiCallback<List<DomainMessage>> =
        call.then(object : ApiCallback<List<DomainMessage>>() {
            override fun onCompleted(v: List<DomainMessage>) {
                v.maxOfOrNull { it.createdAt }?.let { newest -> fetchedUntil.merge(conversationId, newest) { a, b -> maxOf(a, b) } }
                complete(v)
            }
        })

    /** Keeps a message just written, before the server has it. */
    fun updateLatestMessage(conversation: Conversation, message: DomainMessage) {
        conversation.lastMessage = message
        (conversation.messages as? MutableList<DomainMessage>)?.add(message)
    }

    fun fetchMessageRequestStatus(callback: (MessageRequestStatus) -> Unit) {
        MessageApi.getMessageRequestStatus().then(object : ApiCallback<MessageRequestStatus>() {
            override fun onCompleted(v: MessageRequestStatus) {
                requestStatus = v
                callback(v)
            }

            override fun onError(e: com.talrato.sdk.ResponseException) = callback(requestStatus)
        })
    }

    fun loadMessageRequestStatus(callback: (MessageRequestStatus) -> Unit) = fetchMessageRequestStatus(callback)

    /** The messages held for the conversation, newest first. */
    fun getCachedMessages(conversationId: String): List<DomainMessage> =
        conversations.find { it.id == conversationId }?.messages?.sortedByDescending { it.createdAt } ?: emptyList()

    /** Deletes the message on the server, then drops it from the held conversation. */
    fun deleteMessage(conversation: Conversation, message: DomainMessage, callback: () -> Unit) {
        MessageApi.deleteMessage(conversation.id, message.id).then(object : ApiCallback<Boolean>() {
            override fun onCompleted(v: Boolean) {
                if (v) (conversation.messages as? MutableList<DomainMessage>)?.remove(message)
                callback()
            }

            override fun onError(e: com.talrato.sdk.ResponseException) = callback()
        })
    }

    /** Drops a conversation that never got a message. */
    fun removeEmptyConversation(conversation: Conversation) {
        if (conversation.messages.isEmpty()) conversations.removeAll { it.id == conversation.id }
    }

    /** The held conversation with [user], else a new empty one added to the list. */
    fun getConversationForUser(user: com.talrato.placey.model.user.User): Conversation =
        conversations.find { it.id == user.id } ?: Conversation(user).also { conversations.add(it) }

    fun updateMessageRequests(list: List<Conversation>, action: String, callback: (Boolean) -> Unit) =
        updateConversations(list, action, callback)

    fun setLastMessageTime(ms: Long) = UserPrefs.getInstance(context).putLong(KEY_LAST_OPENED, ms)

    /** A conversation got a message after the messages were last opened, or a request is new. */
    fun hasNewMessages(): Boolean {
        val opened = UserPrefs.getInstance(context).getLong(KEY_LAST_OPENED, 0L)
        val activeId = activeConversation?.id
        return requestStatus.hasNew || conversations.any { it.id != activeId && !it.lastMessage.isSent && it.lastMessage.createdAt > opened }
    }

    override fun onReset() {
        conversations.clear()
        fetchedUntil.clear()
        activeConversation = null
        requestStatus = MessageRequestStatus()
    }

    companion object {
        private const val KEY_LAST_OPENED = "messages_last_opened"
    }
}
