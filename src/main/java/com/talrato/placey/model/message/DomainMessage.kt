/*
 * Base model for chat messages, readable from two JSON shapes: the compact server array handled by
 * parse, and a keyed object handled by create and written by toJSONObject. The Type id read from
 * the data picks the concrete subclass, and unrecognised ids fall to a fallback branch. Two
 * messages are equal when they share createdAt and sender, whatever their text. sendState tracks
 * delivery separately from the constructor fields and is reset by prepareToSend.
 */
package com.talrato.placey.model.message

import com.talrato.placey.model.user.User
import com.talrato.placey.util.UserUtils
import com.talrato.sdk.UserConfig
import com.google.common.base.MoreObjects
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject

open class DomainMessage(
        open var id: Long,
        var type: Type,
        open var sender: User,
        open var text: CharSequence = "",
        open var createdAt: Long = 0L,
        open var isSent: Boolean = false,
        open var server_key_message: String = "",
        open var hyperlink: HyperLink = HyperLink()
) {

    companion object {
        val SYSTEM = User("system")

        @JvmStatic
        fun create(source: JSONObject): DomainMessage = when (Type.from(source.getInt("type"))) {
            Type.TEXT -> {
                TextMessage(source.getLong("id"), User.parse(source.optJSONObject("sender")), source.getString("text"), source.getLong("created_at"), source.getBoolean("sent"), source.optString("server_key_message") ?: "", HyperLink.parse(source.optJSONObject("hyperlink")))
            }
            else -> {
                SystemMessage(source.getString("text"), source.getLong("created_at"))
            }
        }

        /// [TYPE, TEXT, CREATE_AT, 's/r', serv_key]
        @JvmStatic
        fun parse(user: User, source: JSONArray, link: JSONObject?): DomainMessage {
            // Example: [0, "hi", 1000, "s", "k"] gives a TextMessage with id and time 1000, sent
            // by the current user, with server key "k".
            val text = source.getString(1)
            val createdAt = source.getLong(2)
            return when (Type.from(source.getInt(0))) {
                Type.TEXT -> {
                    // Any value other than "s" marks a received message, whose sender is the
                    // conversation's user.
                    val sent = "s" == source.getString(3)
                    // The server knows a message by its time (message/delete_message takes it as the id).
                    TextMessage(createdAt,
                            if (sent) UserConfig.getUser() else user
                            , text, createdAt, sent
                            , source.optString(4) ?: "", HyperLink()).apply {
                        // Messages read from the server are already delivered, so they skip the
                        // default SEND state.
                        sendState = SendState.SUCCESS
                        // Link fields are filled only when a link object exists; otherwise the
                        // empty HyperLink stays.
                        if (link != null) {
                            hyperlink.href = link.optString("href")
                            hyperlink.text = link.optString("text")
                            hyperlink.server_key = link.optString("server_key")
                        }
                    }
                }
                else -> {
                    // Non-text array entries become placeholders that keep only text and time.
                    EmptyMessage(text, createdAt)
                }
            }
        }
    }

    enum class Type(val id: Int) {
        TEXT(0), POST(1), TIMESTAMP(98), UNKNOWN(99);

        companion object {
            @JvmStatic
            fun from(v: Int): Type? {
                // Linear scan over the ids; an unmatched value such as 5 returns null.
                values().forEach { if (it.id == v) return it }
                return null
            }
        }
    }

    /**
     * Starts as SEND for locally created messages.
     */
    var sendState: SendState = SendState.SEND

    override fun hashCode(): Int {
        return java.util.Objects.hash(createdAt, sender)
    }

    override fun equals(other: Any?) = super.equals(other) ||
            (other is DomainMessage) && other.createdAt == createdAt && other.sender == sender

    /**
     * Stamping the current time changes createdAt, which feeds equals and hashCode, so call it
     * before the message enters hashed collections.
     */
    fun prepareToSend() {
        sendState = SendState.SEND
        createdAt = System.currentTimeMillis()
    }

    open fun toJSONObject(): JSONObject =
            JSONObject().put("id", id).put("type", type.id).put("text", text).put("created_at", createdAt).put("sent", isSent).put("state", sendState.name)
                    .put("server_key_message", server_key_message)
                    .put("hyperlink", JSONObject().put("text", hyperlink.text).put("href", hyperlink.href).put("server_key", hyperlink.server_key))
                    .putOpt("sender", when {
                // The sender key is omitted when the user fails the validity check, since putOpt
                // skips null values.
                UserUtils.isValidUser(sender) -> sender.toJSONObject()
                else -> null
            })

    open fun toJSONArray(): JSONArray {
        // Throws unless a subclass overrides it.
        throw UnsupportedOperationException("Method not implemented.")
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("type", type.id).add("text", text)
                .add("created_at", createdAt)
                .add("sent", isSent)
                .add("state", sendState.name)
                .add("user", "id=${sender.id}, uid=${sender.uid}, name=${sender.name}")
                .add("server_key_message", server_key_message)
                .add("hyperlink", "text=${hyperlink.text}, href=${hyperlink.href}, server_key=${hyperlink.server_key}")
                .toString()
    }

    enum class SendState { SEND, SUCCESS, FAILED }

    data class HyperLink(
            @JvmField
            @SerializedName(value = "text")
            var text: String = "",
            @JvmField
            @SerializedName(value = "href")
            var href: String = "",
            @JvmField
            @SerializedName("server_key")
            var server_key: String = "") {
        companion object {
            @JvmStatic
            fun parse(source: JSONObject?): HyperLink {
                // A null source leaves all three fields empty.
                return HyperLink().apply {
                    if (source != null) {
                        text = source.optString("text") ?: ""
                        href = source.optString("href") ?: ""
                        server_key = source.optString("server_key") ?: ""
                    }
                }
            }
        }

    }
}
