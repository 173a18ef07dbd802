/*
 * Tracks the sub-replies under one comment. It holds the server totals, the first reply shown
 * inline, and the replies loaded locally into forward, backward and newly posted lists. The
 * show-more getters compare the server totals with local load counters, and remove keeps the
 * totals, counters and lists in step when a reply is deleted. Replies are matched by createdAt
 * throughout. Only the three totals and the first-reply list are parceled, so the lists and
 * counters restart empty.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.sdk.Pagination
import com.google.common.base.MoreObjects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

data class SubReplyInfo(
        @SerializedName("count") @JvmField var count: Int = 0,
        @SerializedName("forward_count") @JvmField var forwardCount: Int = 0,
        @SerializedName("backward_count") @JvmField var backwardCount: Int = 0,
        @SerializedName("first_reply") @JvmField var subReplyList: SubReplyList = SubReplyList()) : Serializable, Parcelable {

    /**
     * Counts how many forward and backward replies are already loaded locally. Nothing in this
     * class raises them; only remove lowers them.
     */
    @JvmField
    var backwardLoadCount = 0
    @JvmField
    var forwardLoadCount = 0
    @JvmField
    var subForwardList = mutableListOf<SubReply>()
    @JvmField
    var subBackwardList = mutableListOf<SubReply>()
    @JvmField
    var newSubList = mutableListOf<SubReply>()
    @JvmField
    var tempNewSubList = mutableListOf<SubReply>()
    @JvmField
    val oldPagination = Pagination.create<Long>(10, false)
    @JvmField
    val newPagination = Pagination.create<Long>(10, false)

    /**
     * The first reply is element 0 of subReplyList.subReplyList. Setting a reply creates the list
     * when it is null and then replaces or adds element 0, while setting null removes element 0.
     */
    var firstReply: SubReply?
        get() = if (subReplyList.subReplyList.isNullOrEmpty()) null else subReplyList.subReplyList?.firstOrNull()
        set(reply) {
            if (reply == null) {
                subReplyList.subReplyList?.removeAt(0)
            } else {
                if (subReplyList.subReplyList == null) {
                    subReplyList.subReplyList = arrayListOf()
                }
                if (subReplyList.subReplyList!!.isEmpty()) subReplyList.subReplyList!!.add(reply) else subReplyList.subReplyList!![0] = reply
            }
        }

    /**
     * Takes the last element across tempNewSubList, newSubList, subForwardList and subBackwardList
     * in that order, so it comes from subBackwardList whenever that list is non-empty.
     */
    val lastSubReply
        get() = (tempNewSubList + newSubList + subForwardList + subBackwardList).lastOrNull()

    /**
     * Example: backwardCount 7 and backwardLoadCount 3 give 4 while loading is unfinished. Once
     * both directions are fully loaded, it reports the whole backwardCount instead of 0.
     */
    val showMoreBackwardCount
        get() = (backwardCount - backwardLoadCount).let { backward ->
            when {
                isSublistLoadDone -> backwardCount
                backward > 0 -> backward
                else -> 0
            }
        }

    /**
     * Works like the backward count, but once everything is loaded it also adds newSubList.size;
     * for example, forwardCount 5 with 2 new replies gives 7.
     */
    val showMoreForwardCount
        get() = (forwardCount - forwardLoadCount).let { forward ->
            when {
                isSublistLoadDone -> forwardCount + newSubList.size
                forward > 0 -> forward
                else -> 0
            }
        }

    /**
     * Matches on createdAt only, so any reply with the same timestamp counts as new.
     */
    fun isNewSubReply(subReply: SubReply) =
            newSubList.any { it.createdAt == subReply.createdAt } || tempNewSubList.any { it.createdAt == subReply.createdAt }

    val isSublistLoadDone
        get() = forwardCount <= forwardLoadCount && backwardCount <= backwardLoadCount

    /**
     * If the deleted reply is the first reply, the last loaded reply takes its place, and that
     * replacement, not the deleted reply, is then removed from the local lists. Example: with
     * first reply A and subBackwardList [B, C], C becomes the first reply and is dropped from the
     * backward list, lowering count, backwardCount and backwardLoadCount by one each. Only the
     * first list in the when order that holds a match is changed.
     */
    fun remove(removedSubReply: SubReply) {
        var nextFirstReply: SubReply? = null
        if (firstReply?.createdAt == removedSubReply.createdAt) {
            firstReply = lastSubReply
            nextFirstReply = firstReply
        }
        val nextRemovedSubReply = nextFirstReply ?: removedSubReply
        when {
            removeFrom(nextRemovedSubReply, subForwardList) -> {
                --forwardCount
                --forwardLoadCount
            }
            removeFrom(nextRemovedSubReply, subBackwardList) -> {
                --backwardCount
                --backwardLoadCount
            }
            removeFrom(nextRemovedSubReply, newSubList) -> {}
            removeFrom(nextRemovedSubReply, tempNewSubList) -> {}
        }
    }

    /**
     * Removes just the first entry with the same createdAt and returns at once, so the index loop
     * never runs past the shortened list. An empty list gives an empty range and returns false.
     */
    private fun removeFrom(reply: SubReply, list: MutableList<SubReply>): Boolean {
        for (i in 0..list.size - 1) {
            if (list[i].createdAt == reply.createdAt) {
                list.removeAt(i)
                --count
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("count", count)
                .add("forward_count", forwardCount)
                .add("backward_count", backwardCount)
                .add("first_reply", firstReply)
                .toString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeInt(forwardCount)
        parcel.writeInt(backwardCount)
        subReplyList.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SubReplyInfo> {
        override fun createFromParcel(parcel: Parcel): SubReplyInfo {
            return SubReplyInfo(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    SubReplyList.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<SubReplyInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SubReplyInfo> = Creator()
        @JvmStatic
        fun parse(json: JSONObject?): SubReplyInfo = Gson().fromJson(json.toString(), SubReplyInfo::class.java) ?: SubReplyInfo()
    }
}
