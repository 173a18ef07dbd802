/*
 * Holds a raw story entry as a type string plus its unparsed post JSON object. fillFrom copies
 * both from the source in place and returns the same instance. A null source leaves the fields
 * untouched, a missing type becomes an empty string and a missing post a new empty object; parse
 * builds a fresh instance this way.
 */
package com.talrato.placey.model.story

import android.content.Context
import com.talrato.app.util.StringUtils
import com.talrato.placey.model.post.Post
import com.google.common.base.MoreObjects
import org.json.JSONObject

open class Story72H(@JvmField var type: String = "",
                    @JvmField var post: JSONObject = JSONObject()) {
    open fun fromJSONObject(source: JSONObject?): Any = fillFrom(source)

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).apply {
            add("type", type)
            add("post", post)
        }.toString()
    }

    open fun fillFrom(source: JSONObject?): Story72H {
        if (source != null) {
            type = source.optString("type")
            post = source.optJSONObject("post") ?: JSONObject()
        }

        return this
    }

    companion object {
        val TAG: String = Story72H::class.java.simpleName
        private fun getPrefs(context: Context) = context.getSharedPreferences(StringUtils.obfuscate(TAG), 0)

        const val DEBUG = false
        internal val EMPTY_FEED = Post()

        @JvmStatic fun parse(json: JSONObject?) = Story72H().fillFrom(json)
    }
}
