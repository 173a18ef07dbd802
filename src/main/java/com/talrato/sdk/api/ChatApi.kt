package com.talrato.sdk.api

import com.talrato.placey.model.chat.ChatRoom
import com.talrato.placey.model.chat.ChatUser
import com.talrato.sdk.ApiCallback
import com.google.gson.Gson

/**
 * Pair chat: ask to be paired, the paired user, the room's members and messages.
 */
object ChatApi {

    @JvmStatic
    fun requestPair(): ApiCallback<Boolean> = ok("chat/request_pair")

    /** The user paired with the viewer (an empty ChatUser while none is). */
    @JvmStatic
    fun requestPairedUser(): ApiCallback<ChatUser> = call("chat/request_paired_user") { ChatUser.parse(it.toString()) }

    @JvmStatic
    fun resetChat(): ApiCallback<Boolean> = ok("chat/reset_chat")

    @JvmStatic
    fun getMembers(room: ChatRoom): ApiCallback<ArrayList<ChatRoom.Member>> = call("chat/get_members", params("room_id" to room.room_id)) { msg ->
        ArrayList(items(msg, "status_list") { Gson().fromJson(it.toString(), ChatRoom.Member::class.java) })
    }

    /** The room with its messages newer than lastMessageTime (ms as text, "" for all). */
    @JvmStatic
    fun getMessages(roomId: String, lastMessageTime: String): ApiCallback<ChatRoom> =
            call("chat/get_messages", params("room_id" to roomId, "last_time" to lastMessageTime)) { ChatRoom.parse(roomId, it.toString()) }

    /** status: ChatRoom.Status (1 accept, -1 deny, 2 leave, 3 fail). */
    @JvmStatic
    fun updateRoomStatus(roomId: String, status: Int): ApiCallback<Boolean> = ok("chat/update_room_status", params("room_id" to roomId, "status" to status))

    @JvmStatic
    fun sendMessage(roomId: String, text: String, replyId: Any?, replyType: Any?): ApiCallback<Boolean> =
            ok("chat/send_message", params("room_id" to roomId, "text" to text, "reply_id" to replyId?.toString(), "reply_type" to replyType?.toString()))

    /** Reports the room's partner; reason 1 or 2 as the chat page offers them. */
    @JvmStatic
    fun reportChat(roomId: String, reason: Int): ApiCallback<Boolean> = ok("chat/report", params("room_id" to roomId, "reason" to reason))
}
