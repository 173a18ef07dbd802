package com.talrato.placey.model.feed

import android.os.Parcel
import android.os.Parcelable
import com.talrato.sdk.Pagination
import com.google.common.base.MoreObjects
import java.io.Serializable
import org.json.JSONObject

/**
 * The replay info for sub reply list
 *
 * @property count the current size of the sub reply list
 * @property forwardCount the count of forward sub reply from server
 * @property backwardCount the count of backward sub reply from server
 * @property firstReply the first sub reply
 * @property backwardLoadCount the backward sub reply loaded count
 * @property forwardLoadCount the forward sub reply loaded count
 * @property subForwardList the list of forward sub replies
 * @property subBackwardList the list of backward sub replies
 * @property newSubList the list of new sub replies
 * @property tempNewSubList the temporary list of new sub replies
 * @property oldPagination the pagination for older sub replies
 * @property newPagination the pagination for newer sub replies
 */
class SubReplyInfo(
        var count: Int = 0,
        var forwardCount: Int = 0,
        var backwardCount: Int = 0,
        var firstReply: SubReply? = null) : Serializable, Parcelable {

    /**
     * While loading is incomplete, this returns what is still unloaded, floored at 0. For example,
     * 5 on the server with 3 loaded gives 2. Once both directions are fully loaded, it returns the
     * whole backwardCount again, not 0.
     */
    val remainingBackwardCount: Int
        get() {
            var rtnInt = backwardCount - backwardLoadCount
            if (isFullyLoaded)
                rtnInt = backwardCount
            else if (rtnInt <= 0)
                rtnInt = 0
            return rtnInt
        }

    val remainingForwardCount: Int
        get() {
            var rtnInt = forwardCount - forwardLoadCount
            if (isFullyLoaded)
                // When fully loaded, the forward figure also counts the replies in newSubList.
                rtnInt = forwardCount + newSubList.size
            else if (rtnInt <= 0)
                rtnInt = 0
            return rtnInt
        }

    /**
     * True only when both load counts have reached their server counts. With both counts at 0,
     * this is true from the start.
     */
    val isFullyLoaded: Boolean
        get() = forwardCount <= forwardLoadCount && backwardCount <= backwardLoadCount

    var backwardLoadCount: Int = 0

    var forwardLoadCount: Int = 0

    var subForwardList: MutableList<SubReply>

    var subBackwardList: MutableList<SubReply>

    var newSubList: MutableList<SubReply>

    var tempNewSubList: MutableList<SubReply>

    val oldPagination: Pagination<Long>

    val newPagination: Pagination<Long>

    init {
        subForwardList = ArrayList<SubReply>()
        subBackwardList = ArrayList<SubReply>()

        newSubList = ArrayList<SubReply>()
        tempNewSubList = ArrayList<SubReply>()

        // Both paginations use DISPLAY_THRESHOLD (10) as their size.
        oldPagination = Pagination.create(DISPLAY_THRESHOLD, false)
        newPagination = Pagination.create(DISPLAY_THRESHOLD, false)
    }

    /**
     * Only the counts and firstReply come from json. Lists, load counts and paginations are
     * untouched. firstReply changes only when "first_reply" is present.
     */
    fun fillFromJson(json: JSONObject?): SubReplyInfo {
        if (json != null) {
            count = json.optInt("count")
            forwardCount = json.optInt("forward_count")
            backwardCount = json.optInt("backward_count")
            if (json.has("first_reply")) {
                val array = json.optJSONObject("first_reply").optJSONArray("d")
                // Only element 0 of "d" is used. An empty array yields a default SubReply, because
                // fillFromJson ignores null.
                firstReply = SubReply().fillFromJson(array.optJSONObject(0))
            }
        }
        return this
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("count", count)
                .add("forward_count", forwardCount)
                .add("backward_count", backwardCount)
                .add("first_reply", firstReply)
                .toString()
    }

    /**
     * Only the three counts and firstReply are written. The lists, load counts and paginations are
     * lost across a parcel. The 1/0 flag tells the creator whether a SubReply follows.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        parcel.writeInt(forwardCount)
        parcel.writeInt(backwardCount)
        val firstReply = this.firstReply
        if (firstReply != null) {
            parcel.writeInt(1)
            firstReply.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Equality and hashCode cover only the counts and firstReply, never the lists.
     */
    override fun equals(other: Any?): Boolean =
            this === other || (other is SubReplyInfo &&
                    other.count === count &&
                    other.forwardCount === forwardCount &&
                    other.backwardCount === backwardCount &&
                    firstReply == other.firstReply)

    override fun hashCode(): Int {
        var result = count
        result = 31 * result + forwardCount
        result = 31 * result + backwardCount
        result = 31 * result + (firstReply?.hashCode() ?: 0)
        return result
    }

    class SubReplyInfoCreator : Parcelable.Creator<SubReplyInfo> {
        override fun createFromParcel(parcel: Parcel): SubReplyInfo {
            return SubReplyInfo(parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    if (parcel.readInt() != 0) SubReply.CREATOR.createFromParcel(parcel) else null)
        }

        override fun newArray(size: Int): Array<SubReplyInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Remove sub reply
     */
    fun removeSubReply(removedSubReply: SubReply) {
        var removedSubReply = removedSubReply

        // When the first reply is removed, the next available reply takes its place
        // and is removed from its list instead.
        if (firstReply != null) {
            // Replies are matched by createdAt alone. When the first reply is removed, the first
            // reply found in the lists is promoted, and that promoted reply is what gets removed
            // from its list.
            if (firstReply!!.createdAt == removedSubReply.createdAt) {
                firstReply = getFirstSubReply()
                firstReply?.let { removedSubReply = it }
            }
        }
        // Forward and backward removals lower both the server count and the load count, so the
        // remaining counts stay unchanged. Every successful removal also lowers count inside
        // removeFromList.
        if (removeFromList(removedSubReply, subForwardList)) {
            forwardCount--
            forwardLoadCount--
        } else if (removeFromList(removedSubReply, subBackwardList)) {
            backwardCount--
            backwardLoadCount--
        } else if (removeFromList(removedSubReply, newSubList)) {
            // do nothing
        } else if (removeFromList(removedSubReply, tempNewSubList)) {
            // do nothing
        }
    }

    /**
     * Only new and temporary new replies are checked, matched by createdAt.
     */
    fun containsReply(subReply: SubReply): Boolean {
        for (addedSubReply in newSubList) {
            if (addedSubReply.createdAt == subReply.createdAt) {
                return true
            }
        }
        for (addedSubReply in tempNewSubList) {
            if (addedSubReply.createdAt == subReply.createdAt) {
                return true
            }
        }
        return false
    }

    /**
     * This removes only the first reply whose createdAt matches, and decrements count once. It
     * returns straight after removeAt, so the cached size is never read stale.
     */
    private fun removeFromList(reply: SubReply, list: MutableList<SubReply>): Boolean {
        var i = 0
        val size = list.size
        while (i < size) {
            if (list[i].createdAt == reply.createdAt) {
                list.removeAt(i)
                count--
                return true
            }
            i++
        }
        return false
    }

    fun getFirstSubReply(): SubReply? {
        // The lists are searched in priority order: temporary new, new, forward, then backward.
        // Returns null when all four are empty.
        return (tempNewSubList + newSubList + subForwardList + subBackwardList)
                .firstOrNull()
    }

    companion object {

        /**
         * CREATOR
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SubReplyInfo> = SubReplyInfoCreator()

        /**
         * The threshold for the sub reply info
         */
        private const val DISPLAY_THRESHOLD = 10
    }
}
