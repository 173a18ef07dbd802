/*
 * Models one chat thread with a single other user, tracking the newest message and the time the
 * thread was last updated. Instances come from a server JSON object, either through the static
 * parse or by filling an existing object with fromJSONObject. That object holds a user_list whose
 * first entry is the peer, an update_at time and a msg_info array of compact message arrays. Later
 * data is merged in through the two update overloads. Equality and hashing depend only on the peer
 * user, so two objects for the same user count as the same conversation.
 */
package com.talrato.placey.model.message

import com.talrato.app.log.Logger
import com.talrato.placey.model.user.User
import com.google.common.base.MoreObjects
import org.json.JSONArray
import org.json.JSONObject

open class Conversation(
        open var user: User = User(),
        open var updatedAt: Long = 0L,
        open var status: String = Status.NONE,
        open var lastMessage: DomainMessage = EmptyMessage("", 0L)
) {
    @Retention(AnnotationRetention.RUNTIME) //ensure annotation data is visible at runtime
    annotation class Status {
        companion object {
            const val NONE = "0"
            const val REQUESTED = "1"
        }
    }

    /**
     * The conversation is keyed by the peer's id.
     */
    val id get() = user.id

    val messages: List<DomainMessage> = mutableListOf()

    /**
     * True when the last message postdates the last update, e.g. createdAt 200 against updatedAt
     * 150.
     */
    val isNew get() = lastMessage.createdAt > updatedAt

    val isRequested get() = status == Status.REQUESTED

    /**
     * true when the last message is newer than the last update and was not sent by the current user
     */
    fun containsNewMessage(): Boolean {
        return updatedAt < lastMessage.createdAt && !lastMessage.isSent
    }

    /**
     * Hashes by user only, matching equals, so instances with different messages for the same user
     * collide.
     */
    override fun hashCode(): Int {
        return user.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Identity, or any Conversation holding an equal user.
        return super.equals(other) || (other is Conversation) && other.user == user
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .addValue(lastMessage)
            .add("updated_at", updatedAt)
            .add("status", status)
            .add("is_new", isNew)
            .add("messages", messages.size)
            .add("user", "id=${user.id}, uid=${user.uid}, name=${user.name}")
            .toString()
    }

    /**
     * Advances updatedAt to the message's own time, so isNew becomes false for that message.
     */
    fun update(message: DomainMessage) {
        Logger.log(TAG, "update: $message")
        lastMessage = message
        updatedAt = message.createdAt
    }

    /**
     * Time and status are always copied, but the message is replaced only when strictly newer:
     * incoming 500 over current 400 replaces it, while an equal 400 keeps the current one.
     */
    fun update(conversation: Conversation) {
        Logger.log(TAG, "update: $conversation")
        updatedAt = conversation.updatedAt
        status = conversation.status

        /// someone send new message afterwards
        if (conversation.lastMessage.createdAt > lastMessage.createdAt) {
            lastMessage = conversation.lastMessage
        }
    }

    /**
     * Overwrites this instance in place and returns it, leaving status untouched; a null object
     * changes nothing. msg_info must hold at least one entry or the [0] lookup throws.
     */
    fun fromJSONObject(o: JSONObject?): Conversation {
        if (o != null) {
            user = User.parse(o.getJSONArray("user_list").getJSONObject(0))
            updatedAt = o.getLong("update_at")
            lastMessage = parse(user, o.getJSONArray("msg_info"), o.optJSONArray("hyperlinks"), 1)[0]
        }
        return this
    }

    companion object {
        private val TAG = Conversation::class.java.simpleName

        @JvmStatic
        fun parse(o: JSONObject?, status: String = Status.NONE): Conversation {
            if (o == null)
                return Conversation()
            val user = User.parse(o.getJSONArray("user_list").getJSONObject(0))
            val lastMessage = parse(user, o.getJSONArray("msg_info"), o.optJSONArray("hyperlinks"), 1)[0]
            return Conversation(user, o.getLong("update_at"), status, lastMessage)
        }

        @JvmStatic
        fun parse(user: User, source: JSONArray?, hyperlinks: JSONArray?, n: Int = Int.MAX_VALUE): List<DomainMessage> {
            val list = mutableListOf<DomainMessage>()
            if (source != null) {
                (0 until Math.min(source.length(), n)).forEach {
                    val o = source.optJSONArray(it)
                    val hyperlink = hyperlinks?.optJSONObject(it)
                    list.add(DomainMessage.parse(user, o, hyperlink))
                }
            }
            return list
        }
    }
}
