/*
 * A key/name type read from JSON, with a checked flag for selection lists. It also has a shared
 * "select all" entry that is told apart from real types by a reserved key. SELECTED_ALL takes its
 * label from the app's string resources when the companion's values are set up.
 */
package com.talrato.placey.model

import com.talrato.app.util.json.JSONDeserializer

import android.text.TextUtils
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.google.common.base.MoreObjects
import org.json.JSONObject

data class Ptype(var key: String = "", var name: String = "") : JSONDeserializer<Ptype> {

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it. Two Ptypes with
     * the same key and name are equal even if only one is checked.
     */
    var isChecked: Boolean = false

    override fun fromJSONObject(json: JSONObject?): Ptype {
        json?.apply {
            key = optString("key")
            name = optString("name")
        }

        return this
    }

    /**
     * True only when key equals ID_SELECT_ALL.
     */
    fun isSelectedAllButton(): Boolean = TextUtils.equals(ID_SELECT_ALL, key)

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("key", key)
            .add("name", name)
            .toString()
    }

    companion object {

        /**
         * Reserved key that marks the "select all" entry, not a real type.
         */
        const val ID_SELECT_ALL = "___selected_all___"
        @JvmField
        val SELECTED_ALL: Ptype

        @JvmStatic
        fun parse(json: JSONObject?): Ptype {
            return Ptype().fromJSONObject(json)
        }

        /**
         * Runs once when Ptype's static state is first set up, so ApplicationLoader.context must
         * already be usable at that point.
         */
        init {
            SELECTED_ALL =  Ptype(ID_SELECT_ALL, ApplicationLoader.context.getString(R.string.select_all))
        }
    }


}
