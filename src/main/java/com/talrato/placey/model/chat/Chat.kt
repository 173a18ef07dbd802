/*
 * Models one chat message: a sender id, a timestamp and the message text. Gson builds it through
 * parse, while fromJSONObject overwrites an existing instance and requires every key to be
 * present. Equality and toString use only the three constructor properties.
 */
package com.talrato.placey.model.chat

import com.google.common.base.MoreObjects
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

open class Chat(open var user_id: String = "",
                open var message_time: Long = 0L,
                open var message: String = "") {

    companion object {
        private val TAG = Chat::class.java.simpleName

        @JvmStatic
        fun parse(json: JSONObject?): Chat {
            // A null json becomes the text "null". For that text Gson returns null, so parse
            // yields an empty Chat.
            val chat = Gson().fromJson(json.toString(), Chat::class.java) ?: Chat()
            // Gson may leave non-null properties unset, so fill in defaults
            if (chat.user_id == null) chat.user_id = ""
            if (chat.message_time == null) chat.message_time
            if (chat.message == null) chat.message = ""
            return chat
        }
    }

    /**
     * These three fields are kept outside the constructor, so equals and toString ignore them.
     */
    var lastItem: Boolean = false
    var translated: Boolean = false
    var translatedMessage: String? = null

    /**
     * Two distinct Chat objects are equal when user_id, message_time and message all match, even
     * if translated or lastItem differ.
     */
    override fun equals(other: Any?) = super.equals(other) || other is Chat
            && other.user_id == user_id
            && other.message_time == message_time
            && other.message == message

    @Throws(JSONException::class)
    fun fromJSONObject(json: JSONObject?): Chat {
        json?.apply {
            user_id = this.getString("user_id")
            message_time = this.getLong("message_time")
            message = this.getString("message")
        }
        return this
    }

    override fun toString() =
        MoreObjects.toStringHelper(this)
            .add("user_id", user_id)
            .add("message_time", message_time)
            .add("message", message)
            .toString()
}
