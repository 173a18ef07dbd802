package com.talrato.sdk.api

import com.talrato.placey.model.message.Conversation
import com.talrato.placey.model.message.DomainMessage
import com.talrato.placey.model.message.MessageRequestStatus
import com.talrato.placey.model.user.User
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.Pagination
import org.json.JSONObject

/**
 * Direct messages between users: conversations, their messages, and message requests (from users
 * whose conversation the viewer hasn't accepted).
 */
object MessageApi {

    @JvmStatic
    fun getConversations(): ApiCallback<List<Conversation>> =
            call("message/get_conversations") { msg -> items(msg, "conversation_list") { Conversation.parse(it) } }

    @JvmStatic
    fun getMessageRequests(pagination: Pagination<*>): ApiCallback<List<Conversation>> =
            call("message/get_message_requests", params(), pagination) { msg ->
                items(msg, "conversation_list", pagination) { Conversation.parse(it, Conversation.Status.REQUESTED) }
            }

    @JvmStatic
    fun getMessageRequestStatus(): ApiCallback<MessageRequestStatus> =
            call("message/get_request_status") { MessageRequestStatus(it.optInt("total"), it.optBoolean("has_new")) }

    @JvmStatic
    fun deleteConversation(userId: String): ApiCallback<Boolean> = ok("message/update_conversations", params("user_ids" to listOf(userId), "action" to "delete"))

    /** action: "accept" (a request becomes a conversation) or "delete". */
    @JvmStatic
    fun updateConversations(userIds: List<String>, action: String): ApiCallback<Boolean> =
            ok("message/update_conversations", params("user_ids" to userIds, "action" to action))

    /** Deletes one of the viewer's own messages (messageId: its id, the time the server gave it) in the conversation with userId. */
    @JvmStatic
    fun deleteMessage(userId: String, messageId: Long): ApiCallback<Boolean> =
            ok("message/delete_message", params("user_id" to userId, "message_id" to messageId))

    /** The message as delivered (the server's time). */
    @JvmStatic
    fun sendMessage(userId: String, message: DomainMessage): ApiCallback<DomainMessage> =
            call("message/send_message", params("user_id" to userId, "type" to message.type.id, "text" to message.text.toString())) { msg ->
                Conversation.parse(User.parse(msg.optJSONObject("user")), msg.optJSONArray("msg_info"), msg.optJSONArray("hyperlinks"), 1)[0]
            }

    /** The conversation's messages newer than since, oldest first. */
    @JvmStatic
    fun getMessages(userId: String, since: Long): ApiCallback<List<DomainMessage>> =
            call("message/get_messages", params("user_id" to userId, "since" to since)) { msg ->
                Conversation.parse(User.parse(msg.optJSONObject("user") ?: JSONObject()), msg.optJSONArray("msg_info"), msg.optJSONArray("hyperlinks"))
            }
}
