/*
 * Groups the image and video references used to display a post. Both video fields default to the
 * current storage client's resolved path for "vdo/empty.mp4", or to an empty string when no client
 * is current. Instances can be cloned, Java-serialized, printed as Gson JSON and passed through
 * Android parcels. writeToParcel and Creator.createFromParcel must handle the ten strings in the
 * same order.
 */
package com.talrato.placey.model.post

import android.os.Parcel
import android.os.Parcelable
import com.talrato.sdk.StorageClient
import com.google.gson.Gson
import java.io.Serializable

data class DisplayResources(
    @JvmField var preview: String = "",
    @JvmField var preview_url: String = "",
    @JvmField var cover: String = "",
    @JvmField var cover_url: String = "",
    @JvmField var middle_cover: String = "",
    @JvmField var middle_cover_url: String = "",
    @JvmField var thumbnail: String = "",
    @JvmField var thumbnail_url: String = "",
    @JvmField var video_url: String = StorageClient.current()?.resolver()?.resolve("vdo/empty.mp4") ?: "",
    @JvmField var low_video_url: String? = StorageClient.current()?.resolver()?.resolve("vdo/empty.mp4") ?: ""
) : Cloneable, Serializable, Parcelable {

    /**
     * Object.clone makes a field-by-field copy of this instance.
     */
    public override fun clone() = super.clone()

    companion object {
        private const val serialVersionUID = 1L

        @JvmField
        val CREATOR: Parcelable.Creator<DisplayResources> = Creator()
    }

    class Creator : Parcelable.Creator<DisplayResources> {
        /**
         * Reads the strings in writeToParcel's order. The first nine use !!, so a null in any of
         * those slots throws a NullPointerException, while low_video_url is nullable and is taken
         * as read.
         */
        override fun createFromParcel(`in`: Parcel) = DisplayResources(`in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString())
        override fun newArray(size: Int) = arrayOfNulls<DisplayResources>(size)
    }

    /**
     * The default video path is resolved again at each call, so an instance built under one
     * storage client may stop counting as default if the current client changes. low_video_url is
     * not checked.
     */
    fun isDefault() = preview == "" && preview_url == "" && cover == "" && cover_url == "" && middle_cover == "" && middle_cover_url == "" && thumbnail == "" && thumbnail_url == "" && video_url == (StorageClient.current()?.resolver()?.resolve("vdo/empty.mp4")?:"")

    override fun toString(): String = Gson().toJson(this)

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(preview)
        parcel.writeString(preview_url)
        parcel.writeString(cover)
        parcel.writeString(cover_url)
        parcel.writeString(middle_cover)
        parcel.writeString(middle_cover_url)
        parcel.writeString(thumbnail)
        parcel.writeString(thumbnail_url)
        parcel.writeString(video_url)
        parcel.writeString(low_video_url)
    }
}
