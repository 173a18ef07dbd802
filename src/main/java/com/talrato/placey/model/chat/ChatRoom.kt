/*
 * Models a chat room read from JSON with Gson: its messages, each member's status, and a target
 * that holds a room id. parse builds an instance, sorts the messages newest first, and puts empty
 * values in place of any null list or target, so the other methods can index and iterate without
 * null checks. The status queries read status_list relative to UserConfig.getUserId(): that member
 * is the current user and every other member is the other side. The update methods and the queries
 * all lock the instance itself, so a query waits while an update runs.
 */
package com.talrato.placey.model.chat

import com.talrato.app.log.Logger
import com.talrato.sdk.UserConfig
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

open class ChatRoom(
        open var room_id: String = "",
        open var message_list: ArrayList<Chat> = ArrayList(),
        open var status_list: ArrayList<Member> = ArrayList(),
        open var target: Target = Target()
) {
    private var isReject = false

    private var lastMessageTime = 0L

    private var acceptedByOther = true

    private var isPairingFailed = true

    private var isAlive = true

    private var wasAlive = true

    /**
     * Status codes stored in Member.status. A null status equals none of them; isReject counts a
     * null status as a rejection.
     */
    @kotlin.annotation.Retention
    annotation class Status {
        companion object {
            const val ACCEPT = 1
            const val WAIT = 0
            const val DENY = -1
            const val FAIL = 3
            const val LEAVE = 2
        }
    }

    class Member {
        var user_id: String? = ""
        @Status
        var status: Int? = Status.WAIT

        override fun toString(): String {
            return MoreObjects.toStringHelper(this).let {
                it.add("user_id", user_id)
                it.add("status", status)
                it.toString()
            }
        }
    }

    class Target {
        var target_id: String? = ""
        var room_id: String? = ""

        override fun toString(): String {
            return MoreObjects.toStringHelper(this).let {
                it.add("target_id", target_id)
                it.add("room_id", room_id)
                it.toString()
            }
        }
    }

    /**
     * Rooms count as equal when they are the same object, or when they share room_id and have the
     * same number of messages. The content of the messages is not compared.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is ChatRoom && other.room_id == room_id && other.message_list.size == message_list.size)
    }

    /**
     * Returns true as soon as any member other than the current user holds ACCEPT. The current
     * user's own status is ignored.
     */
    fun getAcceptedByOther(): Boolean {
        synchronized(this) {
            status_list.forEach {
                if (it.user_id != UserConfig.getUserId() && it.status == Status.ACCEPT)
                    return true
            }
        }
        return false
    }

    // message_list is kept sorted newest first, so the first entry is the latest one
    fun getLastMessageTime(): Long {
        synchronized(this) {
            return if (message_list.size > 0) message_list[0].message_time else 0L
        }
    }

    /**
     * Like isAlive, except that a partner's LEAVE still counts as alive, and the current user's
     * WAIT returns false while LEAVE does not. For example, me ACCEPT and other LEAVE gives true
     * here but false in isAlive.
     */
    fun getWasAlive(): Boolean {
        synchronized(this) {
            var alive = false
            status_list.forEach {
                if (it.user_id == UserConfig.getUserId()) {
                    if (it.status == Status.DENY || it.status == Status.WAIT || it.status == Status.FAIL)
                        return false
                }

                if (it.user_id != UserConfig.getUserId() && (it.status == Status.ACCEPT || it.status == Status.LEAVE))
                    alive = true
            }
            return alive
        }
    }

    /**
     * Returns false as soon as the current user's entry is DENY, LEAVE or FAIL, wherever that
     * entry sits in the list. Otherwise it is true only if another member holds ACCEPT. For
     * example, me WAIT and other ACCEPT gives true, and a list with no other member gives false.
     */
    fun isAlive(): Boolean {
        synchronized(this) {
            var alive = false
            status_list.forEach {
                if (it.user_id == UserConfig.getUserId()) {
                    if (it.status == Status.DENY || it.status == Status.LEAVE || it.status == Status.FAIL)
                        return false
                }

                if (it.user_id != UserConfig.getUserId() && it.status == Status.ACCEPT)
                    alive = true
            }
            return alive
        }
    }

    /**
     * Only the current user's own FAIL counts. A partner's FAIL shows up in isReject instead.
     */
    fun isPairingFailed(): Boolean {
        synchronized(this) {
            status_list.forEach {
                if (it.user_id == UserConfig.getUserId() && it.status == Status.FAIL)
                    return true
            }
        }
        return false
    }

    /**
     * Returns true for any other member whose status is DENY, LEAVE, FAIL or null.
     */
    fun isReject(): Boolean {
        synchronized(this) {
            status_list.forEach {
                if (it.user_id != UserConfig.getUserId() && it.status != Status.ACCEPT && it.status != Status.WAIT)
                    return true
            }
        }
        return false
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).let {
            it.add("room_id", room_id)
            it.add("message_list_size", message_list.size)
            it.add("status_list_size", status_list.size)
            it.add("target", target)
            it.add("isAlive", isAlive())
            it.add("lastMessageTime", getLastMessageTime())
            it
        }.toString()
    }

    /**
     * Parses the string with the current room_id as the fallback id, then replaces every field. A
     * null or malformed string parses to an empty ChatRoom, so both lists are emptied and room_id
     * becomes empty.
     */
    @Synchronized
    fun update(string: String?) {
        val chat = parse(room_id, string)
        Logger.log(TAG, " update:$chat")
        this.room_id = chat.room_id
        this.message_list = chat.message_list
        this.status_list = chat.status_list
        this.target = chat.target
    }

    /** Returns true when [source] brings a message from another user newer than the latest known one. */
    @Synchronized
    fun update(source: ChatRoom): Boolean {
        this.room_id = source.room_id
        var newChat = false
        // Messages are taken over only when the source has some. Status list and target are
        // replaced in every case.
        if (source.message_list.size > 0) {
            if (this.message_list != source.message_list) {
                source.message_list.forEach {
                    // getLastMessageTime still reads this.message_list, which is swapped only
                    // after the loop, so each incoming message is compared with the newest message
                    // known before the update. For example, a known newest time of 100 and a
                    // message from another user at 120 sets newChat.
                    if (it.user_id != UserConfig.getUserId() && it.message_time > getLastMessageTime()) {
                        newChat = true
                        return@forEach
                    }
                }
            }
            this.message_list = source.message_list
        }
        this.status_list = source.status_list
        this.target = source.target
        return newChat
    }

    companion object {
        private val TAG = ChatRoom::class.java.simpleName

        /**
         * Returns an empty ChatRoom when the string is null or Gson throws. Gson can set these
         * non-null Kotlin properties to null when the JSON holds null, so the steps below fill
         * them in.
         */
        @JvmStatic
        fun parse(room_id: String = "", string: String?): ChatRoom {
            string?.let {
                try {
                    val chat: ChatRoom = Gson().fromJson(it, object : TypeToken<ChatRoom>() {}.type)

                    // The target's room id wins over the argument. A target room_id of "r1" with
                    // argument "r0" gives "r1"; an empty or missing one gives "r0".
                    chat.room_id =
                            if (!chat.target?.room_id.isNullOrEmpty()) chat.target.room_id!! else room_id

                    // This ordering is what lets getLastMessageTime read index 0 as the latest
                    // message.
                    if (chat.message_list != null) {
                        // newest first
                        chat.message_list.sortWith(Comparator { chat1, chat2 ->
                            chat2.message_time.compareTo(chat1.message_time)
                        })
                    } else
                        chat.message_list = ArrayList()

                    if (chat.status_list == null)
                        chat.status_list = ArrayList()

                    if (chat.target == null)
                        chat.target = Target()

                    return chat
                } catch (e: Exception) {
                    Logger.log(TAG, e.toString())
                }
            }
            return ChatRoom()
        }
    }
}
