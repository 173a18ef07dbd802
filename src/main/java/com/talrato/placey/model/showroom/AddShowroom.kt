/*
 * Wraps a server reply to adding a showroom. It reads the collection id and a numeric msg code at
 * construction and turns failure codes into text.
 */
package com.talrato.placey.model.showroom

import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import org.json.JSONObject

class AddShowroom(private val jsonObject: JSONObject) {
    @JvmField var srmId: String = jsonObject.optString("collection_id")
    /**
     * A missing msg key reads as 0, which isSuccess treats as success.
     */
    @JvmField var msg = jsonObject.optInt("msg")

    /**
     * Possible Error code
     * -10 reach maximum
     * -11 exist
     * -12 not exist
     * -13 unable to edit
     */
    fun getErrorMsg(): String? {
        // -10 and -11 give localized strings, -12, -13 and -1 give fixed English text, and 0 or
        // any other code gives null.
        return when (msg) {
            -10 -> ApplicationLoader.context.getString(R.string.collections_reach_maximum)
            -11 -> ApplicationLoader.context.getString(R.string.showroom_you_already_have_a_showroom_like_this)
            -12 -> "not exist"
            -13 -> "unable to edit"
            -1 -> "server side Error"
            0 -> null
            else -> null
        }
    }

    fun isSuccess() = (msg == 0)

    override fun toString(): String = jsonObject.toString()
}
