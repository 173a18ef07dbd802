/*
 * Wraps the sub-reply list of one comment together with that comment's creation time and a
 * replyable flag. It moves this data through JSON via Gson and through Android parcels, and a null
 * list survives the parcel round trip as null.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class SubReplyList(
        @SerializedName("comment_created_at") @JvmField var commentCreatedAt: Long = 0,
        @SerializedName("sub_reply_list") @JvmField var subReplyList: ArrayList<SubReply>? = arrayListOf(),
        @SerializedName("replyable") @JvmField var replyable: Int = 1) : Serializable, Parcelable {

    override fun toString(): String = Gson().toJson(this)

    /**
     * Parcel layout is the creation time, then a presence flag of 1 or 0, then the size and each
     * SubReply written inline when the list is present, then replyable. createFromParcel reads the
     * fields in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(commentCreatedAt)
        subReplyList?.let { subRepliesList ->
            parcel.writeInt(1)
            parcel.writeInt(subRepliesList.size)
            subRepliesList.forEach { it.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeInt(replyable)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SubReplyList> {
        override fun createFromParcel(parcel: Parcel): SubReplyList {
            val commentCreatedAt = parcel.readLong()
            val list = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                ArrayList<SubReply>(size).apply {
                    (size downTo 1).map {
                        add(SubReply.CREATOR.createFromParcel(parcel))
                    }
                }
            } else null
            // The replyable int is read here, after the whole list, to match the write order.
            return SubReplyList(commentCreatedAt, list, parcel.readInt())
        }

        override fun newArray(size: Int): Array<SubReplyList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubReplyList> = Creator()
        @JvmStatic
        fun parse(json: JSONObject?): SubReplyList = Gson().fromJson(json.toString(), SubReplyList::class.java) ?: SubReplyList()
    }
}
