/*
 * Models a showroom (a collection of posts) that is built from a server JSON object or from a
 * Parcel, and also holds client-only state. That state covers the list-cell kind used for
 * placeholder rows, the posts being uploaded, failed publish tasks and upload progress.
 * fromJSONObject fills the server fields and keeps the raw JSON, which toJSONObject and toString
 * then return. equals and hashCode both depend only on srmId and the owner's id. writeToParcel and
 * CREATOR must read and write the fields in the same order; the raw JSON and the local and upload
 * state are never parcelled.
 */
package com.talrato.placey.model.showroom

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talrato.placey.ApplicationLoader
import com.talrato.placey.R
import com.talrato.placey.base.prefs.UserPrefs
import com.talrato.placey.model.post.Post
import com.talrato.placey.model.post.PostMin
import com.talrato.placey.model.user.User
import com.talrato.placey.service.publish.PublishTask
import com.talrato.placey.ui.profile.showroom.view.ShowroomItem
import java.util.ArrayList
import java.util.Date
import org.json.JSONObject

/**
 * The type values match SHOWROOM_NAME, SHOWROOM_POI and SHOWROOM_TALRATO in the companion object,
 * and any isShow other than "0" means visible.
 */
class ShowroomInfo(
    private var srmN: String = "",
    @JvmField var srmId: String = "",
    @JvmField var order: Int = 0,
    @JvmField var fPst: PostMin = PostMin(),
    @JvmField var type: String = "0", // 0 名稱 1 地點 2 影片
    @JvmField var isShow: String = "0", // 0 隱藏 其他 顯示
    @JvmField var count: Int = 0,
    @JvmField var gPlcId: String = "",
    @JvmField var cltAt: Long = 0,
    @JvmField var owner: User = User(),
    @JvmField var saveCnt: Int = 0,
    @JvmField var cltOrder: Int = 0,
    @JvmField var isSave: Boolean = false,
    @JvmField var cover: List<PostMin> = ArrayList()
) : Parcelable {

    /**
     * Starts as TYPE_SHOWROOM; the createAs methods switch it and local_id to a placeholder kind
     * so a list can mix real showrooms with add, empty and no-collection cells.
     */
    @JvmField var local_type: Int = TYPE_SHOWROOM
    @JvmField var local_id: Int = 0
    /**
     * Set only by fromJSONObject with a non-null object, or by copy, so toJSONObject returns null
     * for instances built any other way.
     */
    private var jsonObject: JSONObject? = null
    @JvmField var local_selected: Boolean = false
    private val uploadingPosts: ArrayList<Post> = ArrayList()
    private val failedTasks: ArrayList<PublishTask> = ArrayList()
    private var uploadingProgress: Int = 0
    private var showroomItem: ShowroomItem? = null

    /**
     * Returns the live list rather than a copy, so changes made by callers show up here.
     */
    fun getUploadingPosts ():ArrayList<Post> {
        return uploadingPosts
    }

    fun getUploadingProgress (): Int{
        return uploadingProgress
    }

    fun setUploadingProgress (uploadingProgress: Int){
        this.uploadingProgress = uploadingProgress
    }

    /**
     * Adds the post at the front unless an equal post is already listed. It then drops every
     * failed task for that post, so a retried upload leaves the failed list.
     */
    fun putUploadingPost (uploadingPost: Post) {
        var is_suit = false
        uploadingPosts.forEach {
            if (it == uploadingPost) {
                is_suit = true
            }
        }
        if (!is_suit) {
            uploadingPosts.add(0, uploadingPost)
        }

        // An explicit iterator is used because removing from the list inside forEach would throw a
        // ConcurrentModificationException.
        val iterator = failedTasks.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next()
            if (value.post == uploadingPost) {
                iterator.remove()
            }
        }
    }

    /**
     * Duplicates are judged by the task's post, not the task itself. The newest failure goes
     * first, and a second failure of the same post keeps the older task.
     */
    fun putFailedPost (failedPost: PublishTask) {
        var is_suit = false
        failedTasks.forEach {
            if (it.post == failedPost.post) {
                is_suit = true
            }
        }
        if (!is_suit) {
            failedTasks.add(0, failedPost)
        }
    }

    fun getFailedTasks (): ArrayList<PublishTask>{
        return failedTasks
    }

    //取得當前顯示的showroom name
    fun getSrmN(): String {
        // A SHOWROOM_TALRATO collection always shows the localized name, whatever srmN holds.
        return if (TextUtils.equals(ShowroomInfo.SHOWROOM_TALRATO,type)){
            // ApplicationLoader.context must already be set when this runs.
            ApplicationLoader.context.getString(R.string.my_videos)
        }else{
            srmN
        }
    }

    //設定當前顯示的showroom name
    fun setSrmN(showroomName: String) {
        this.srmN = showroomName
    }

    /**
     * Changes this instance in place and returns it for chaining; 9997, 9998 and 9999 keep each
     * placeholder kind's local_id distinct.
     */
    fun createAsNoCollection(): ShowroomInfo{
        this.local_type     = ShowroomInfo.TYPE_NO_COLLECTION
        this.local_id       = 9997
        this.local_selected = false
        return this
    }

    fun getShowroomItem ():ShowroomItem? {
        return showroomItem
    }

    fun setShowroomItem (item:ShowroomItem?) {
       this.showroomItem = item
    }

    fun createAsAddButton(): ShowroomInfo {
        this.local_type     = ShowroomInfo.TYPE_ADD
        this.local_id       = 9999
        this.local_selected = false
        return this
    }

    fun createAsEmptyHint(): ShowroomInfo {
        this.local_type = ShowroomInfo.TYPE_EMPTY
        this.local_id   = 9998
        this.local_selected = false
        return this
    }

    /**
     * True only for SHOWROOM_TALRATO, the same case in which getSrmN swaps in the localized name.
     */
    fun isOurFramys ():Boolean {
        return TextUtils.equals(ShowroomInfo.SHOWROOM_TALRATO,type)
    }

    /**
     * Only SHOWROOM_NAME showrooms pass, so POI and TALRATO showrooms can be neither deleted nor
     * renamed.
     */
    fun isDeletable (): Boolean{
        return (TextUtils.equals(ShowroomInfo.SHOWROOM_NAME,type))
    }

    fun isRenameable (): Boolean {
        return TextUtils.equals(type, ShowroomInfo.SHOWROOM_NAME)
    }

    fun isNew (): Boolean {
         // 86,400,000 ms fits in an Int and is widened to Long in the comparison below.
         val oneDayMillis = 1000 * 60 * 60 * 24
         val lliDifference = ((Date().time) - cltAt )
        // Example: a showroom collected 2 hours ago whose id was last seen 3 hours ago passes this
        // check, and the comparison below returns true; at 25 hours it is never new, whatever was
        // last seen.
        if (lliDifference >= oneDayMillis) {
            return false
        }



        val lli = UserPrefs.getInstance(ApplicationLoader.context).lastSeenAt(this.srmId)
        return cltAt > lli
    }


    fun isShow(): Boolean {
        // Only the exact string "0" hides a showroom, so an empty is_show from fromJSONObject
        // counts as shown.
        if (TextUtils.equals("0",isShow)){
            return false
        }else{
            return true
        }
    }

    /**
     * A null argument leaves every field as it was. Missing keys become "" or 0 through optString
     * and optInt. gPlcId, cltAt, owner, saveCnt, cltOrder, isSave and cover are never read from
     * JSON.
     */
    fun fromJSONObject(jsonObject: JSONObject?): ShowroomInfo {
        if (jsonObject != null) {
            this.srmN = jsonObject.optString("name")
            this.srmId = jsonObject.optString("collection_id")
            this.order = jsonObject.optInt("order")
            this.fPst = PostMin.parse(jsonObject.optJSONObject("first_post")) ?: PostMin()  // an empty showroom has no first post
            this.type = jsonObject.optString("type")
            this.isShow = jsonObject.optString("is_show")
            this.count = jsonObject.optInt("count")
            this.jsonObject = jsonObject
        }
        return this
    }

    /**
     * Assigns references, so fPst, owner and the JSON object are shared with src. order, isSave,
     * cover and all local and upload state are left untouched.
     */
    fun copy (src: ShowroomInfo){
        this.jsonObject     = src.jsonObject
        this.srmN           = src.srmN
        this.srmId          = src.srmId
        this.fPst           = src.fPst
        this.type           = src.type
        this.isShow         = src.isShow
        this.count          = src.count
        this.gPlcId         = src.gPlcId
        this.cltAt          = src.cltAt
        this.owner          = src.owner
        this.saveCnt        = src.saveCnt
        this.cltOrder       = src.cltOrder
    }

    fun toJSONObject(): JSONObject? {
        return jsonObject
    }

    override fun toString(): String {
        // Without stored JSON this falls back to "srmId/srmN" using the raw srmN, not the
        // localized name from getSrmN.
        return jsonObject?.toString() ?: ("" + srmId + "/" + srmN)
    }

    override fun hashCode(): Int {
        return java.util.Objects.hash(srmId, owner.id)
    }

    /**
     * Compares the string "srmId:ownerId", which matches the two values hashed in hashCode.
     * Non-ShowroomInfo arguments fall back to identity.
     */
    override fun equals(src: Any?): Boolean {
        return if (src is ShowroomInfo) {
            TextUtils.equals("" + srmId + ":" + owner.id, "" + src.srmId + ":" + src.owner.id)
        } else super.equals(src)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel exactly; adding a field
     * means changing both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(srmN)
        out.writeString(srmId)
        out.writeInt(order)
        fPst.writeToParcel(out, 0)
        out.writeString(type)
        out.writeString(isShow)
        out.writeInt(count)
        out.writeString(gPlcId)
        out.writeLong(cltAt)
        out.writeParcelable(owner, flags)
        out.writeInt(saveCnt)
        out.writeInt(cltOrder)
        out.writeInt(if (isSave) 1 else 0)
        // The cover count goes ahead of the items so that the reader knows how many PostMin
        // entries to read.
        out.writeInt(cover.size)
        for (cover in this.cover) {
            cover.writeToParcel(out, 0)
        }
    }

    companion object {
        const val SHOWROOM_NAME = "0"
        const val SHOWROOM_POI = "1"
        const val SHOWROOM_TALRATO = "2"
        const val TYPE_SHOWROOM = 4098
        const val TYPE_NO_COLLECTION = 4099
        const val TYPE_ADD = 4097
        const val TYPE_EMPTY = 4249

        @JvmStatic
        fun parse(jsonObject: JSONObject?): ShowroomInfo {
            return ShowroomInfo().fromJSONObject(jsonObject)
        }

       @JvmField val CREATOR: Parcelable.Creator<ShowroomInfo> = object :
            Parcelable.Creator<ShowroomInfo> {
            override fun createFromParcel(`in`: Parcel): ShowroomInfo {
                val srmN = `in`.readString()!!
                val srmId = `in`.readString()!!
                val order = `in`.readInt()
                val fPst = PostMin.CREATOR.createFromParcel(`in`)
                val type = `in`.readString()!!
                val isShow = `in`.readString()!!
                val count = `in`.readInt()
                val gPlcId = `in`.readString()!!
                val cltAt = `in`.readLong()
                // Uses this class's class loader so the User parcelable can be resolved.
                val owner = `in`.readParcelable<User>(ShowroomInfo::class.java.classLoader)!!
                val saveCnt = `in`.readInt()
                val cltOrder = `in`.readInt()
                val isSave = `in`.readInt() != 0
                val cover: MutableList<PostMin> = ArrayList()
                // Reads the cover count written by writeToParcel and counts down to zero, reading
                // one PostMin each time.
                var i = `in`.readInt()
                while (i != 0) {
                    cover.add(PostMin.CREATOR.createFromParcel(`in`))
                    i--
                }
                return ShowroomInfo(
                    srmN,
                    srmId,
                    order,
                    fPst,
                    type,
                    isShow,
                    count,
                    gPlcId,
                    cltAt,
                    owner,
                    saveCnt,
                    cltOrder,
                    isSave,
                    cover
                )
            }

            override fun newArray(size: Int): Array<ShowroomInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
