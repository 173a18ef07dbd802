/*
 * Holds one recommended user post, a position and data type plus a nested StreamlineUserStory, and
 * moves it between JSON and Android parcels. parse builds a default instance and fills it through
 * fromJSONObject. writeToParcel and CREATOR must handle the same fields in the same order, or the
 * parcel is misread.
 */
package com.talrato.placey.model.search

import android.os.Parcel
import android.os.Parcelable
import com.talrato.placey.model.story.StreamlineUserStory
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONObject

data class RecommendUserPost(
    var position: Int = 0,
    var dataType: Int = 0,
    var userPost: StreamlineUserStory = StreamlineUserStory()
) : Serializable, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A missing position keeps its current value, while a missing data_type is reset to 0 by
     * optInt; for {"data_type":3} on a new instance, position stays 0 and dataType becomes 3. A
     * null obj leaves the instance unchanged.
     */
    fun fromJSONObject(obj: JSONObject?) = apply {
        obj?.let {
            if (it.has("position")) position = it.optInt("position")
            dataType = it.optInt("data_type")
            userPost.fromJSONObject(it.optJSONObject("user_post"))
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(position)
        dest.writeInt(dataType)
        // The story's fields come after the two ints, so CREATOR reads it last.
        userPost.writeToParcel(dest, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecommendUserPost> = object : Parcelable.Creator<RecommendUserPost> {
            override fun createFromParcel(parcel: Parcel): RecommendUserPost {
                val position = parcel.readInt()
                val data_type = parcel.readInt()
                val user_post = StreamlineUserStory.CREATOR.createFromParcel(parcel)
                return RecommendUserPost(position, data_type, user_post)
            }

            override fun newArray(size: Int): Array<RecommendUserPost?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(obj: JSONObject?) : RecommendUserPost = RecommendUserPost().fromJSONObject(obj)
    }

    override fun toString() : String {
        return MoreObjects.toStringHelper(this).apply {
            add("position", position)
            add("data_type", dataType)
            add("userPost", userPost)
        }.toString()
    }


}
