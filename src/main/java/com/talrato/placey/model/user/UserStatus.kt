/*
 * Carries account status values read from JSON: a record-lock timestamp and five int flags. Each
 * flag is exposed as a Boolean property that treats only 1 as true and stores 1 or 0 when set.
 * Parceling writes the long, then the five ints in constructor order, and CREATOR reads them back
 * in that same order, so both lists must change together. Equality and hashing rest on a Guava
 * hash of the timestamp and four of the flags.
 */
package com.talrato.placey.model.user

import android.os.Parcel
import android.os.Parcelable
import com.google.common.base.Objects
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UserStatus(
        @SerializedName("record_button_lock") var recordLockUntil: Long = 0,
        @SerializedName("post_alert") var postAlert: Int = 0,
        @SerializedName("profile_alert") var profileAlert: Int = 0,
        @SerializedName("delete_soon") var deleteSoon: Int = 0,
        @SerializedName("is_login_terms_ok") var loginTermsOk: Int = 0,
        @SerializedName("profile_preview_mode") var previewMode: Int = 0) : Parcelable {

    var canPreview: Boolean
        get() {
            return previewMode == 1
        }
        set(value) {
            this.previewMode = if (value) 1 else 0
        }

    var isPostReported: Boolean
        get() {
            return postAlert == 1
        }
        set(value) {
            this.postAlert = if (value) 1 else 0
        }

    var isProfileReported: Boolean
        get() {
            return profileAlert == 1
        }
        set(value) {
            this.profileAlert = if (value) 1 else 0
        }

    var isAccountBanned: Boolean
        get() {
            return deleteSoon == 1
        }
        set(value) {
            this.deleteSoon = if (value) 1 else 0
        }

    var isLoginTermsOk: Boolean
        get() {
            return loginTermsOk == 1
        }
        set(value) {
            this.loginTermsOk = if (value) 1 else 0
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(recordLockUntil)
        parcel.writeInt(postAlert)
        parcel.writeInt(profileAlert)
        parcel.writeInt(deleteSoon)
        parcel.writeInt(loginTermsOk)
        parcel.writeInt(previewMode)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Identity, or failing that an equal hashCode from the hash below, decides equality;
     * previewMode is not part of that hash, so two statuses that differ only in preview mode
     * compare equal.
     */
    override fun equals(other: Any?) = super.equals(other) || (other is UserStatus && other.hashCode() == hashCode())

    override fun hashCode(): Int {
        // The Boolean getters are hashed rather than the raw ints, so for example postAlert values
        // 0 and 2 both hash as false.
        return Objects.hashCode(recordLockUntil, isPostReported, isProfileReported, isAccountBanned, isLoginTermsOk)
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Warning {
        companion object {
            const val POST_REPORTED = "post_reported"
            const val PROFILE_REPORTED = "profile_reported"
        }
    }

    companion object CREATOR : Parcelable.Creator<UserStatus> {
        override fun createFromParcel(parcel: Parcel): UserStatus {
            // Arguments are read in the order writeToParcel wrote them: recordLockUntil as a long,
            // then postAlert, profileAlert, deleteSoon, loginTermsOk and previewMode as ints.
            return UserStatus(
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<UserStatus?> {
            return arrayOfNulls(size)
        }
    }
}
