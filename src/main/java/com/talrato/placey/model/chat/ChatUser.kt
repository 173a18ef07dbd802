/*
 * Holds a user's room and user ids, the cta_button and match_message strings, per-user settings
 * and quick messages, all read from JSON by parse. getWave_interval picks the settings entry for
 * the id that UserConfig.getUserId() reports.
 */
package com.talrato.placey.model.chat

import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ChatUser(
        var room_id: String = "",
        var user_id: String = "",
        var cta_button: String = "",
        var match_message: String = "",
        var user_config: List<UserConfig> = ArrayList(),
        var quick_message: List<QuickMessage> = ArrayList()
) {
    class UserConfig(
            var user_id: String = "",
            var wave_interval: Long = 0L
    )

    class QuickMessage(
            var message_type: Int = 0,
            var message_key: Int = 0,
            var message_text: String = ""
    )

    private var wave_interval: Long = 0L

    /**
     * Returns the wave_interval of the first matching user_config entry. It returns 0 when nothing
     * matches or the list is empty.
     */
    fun getWave_interval(): Long {
        user_config.forEach {
            // The nested UserConfig class shadows the SDK class, so the SDK class is named here in
            // full.
            if (it.user_id == com.talrato.sdk.UserConfig.getUserId()) {
                return it.wave_interval
            }
        }
        return 0L
    }

    companion object {
        private val TAG = ChatUser::class.java.simpleName

        /**
         * A null string, a Gson exception and a null Gson result all yield a ChatUser with empty
         * fields.
         */
        @JvmStatic
        fun parse(string: String?): ChatUser {
            val chat: ChatUser? =
                    string?.let {
                        try {
                            Gson().fromJson<ChatUser>(it, object : TypeToken<ChatUser>() {}.type)
                        } catch (e: Exception) {
                            // malformed JSON falls back to an empty user
                            null
                        }
                    }
            return chat ?: ChatUser()
        }
    }

    /**
     * user_config and quick_message are not compared. hashCode hashes the same four fields, so
     * equal users get equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is ChatUser
                && other.room_id == room_id
                && other.user_id == user_id
                && other.cta_button == cta_button
                && other.match_message == match_message)
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(room_id, user_id, cta_button, match_message)
    }

    /**
     * Returns true when either id is empty, as in the empty ChatUser that parse returns on
     * failure.
     */
    fun isEmpty(): Boolean {
        return room_id.isEmpty() || user_id.isEmpty()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).let {
            it.add("room_id", room_id)
            it.add("user_id", user_id)
            it.add("cta_button", cta_button)
            it.add("match_message", match_message)
            it.add("user_config", user_config)
            it.add("quick_message", quick_message)
            it
        }.toString()
    }
}
